package io.selmelor.wovnkt.api

/**
 * Each method suspends until the result is ready.
 */
interface TranslationSource {

    suspend fun fetchSettings(): ProjectSettings

    suspend fun fetchTranslation(page: String): PageData

    suspend fun fetchLanguages(): ScreenList

    suspend fun uploadChanges(removed: Set<String>, removedImgs: Set<String>, page: String)
}
