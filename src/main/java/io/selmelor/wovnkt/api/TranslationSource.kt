package io.selmelor.wovnkt.api

/**
 * Each method suspends until the result is ready.
 */
interface TranslationSource {

    suspend fun fetchSettings(): ProjectSettings

    suspend fun fetchTranslation(page: String): PageData

    suspend fun fetchScreens(): ScreenList

    suspend fun uploadChanges(texts: Set<String>, images: Set<String>, screen: String)
}
