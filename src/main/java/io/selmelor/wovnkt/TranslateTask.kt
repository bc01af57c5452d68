package io.selmelor.wovnkt

/**
 * Null means no instance was requested or the awaited one resolved to null.
 */
internal suspend fun translateBody(text: String): String? {
    val wovnView = Wovn.wovnInstance ?: return null
    return wovnView.await()?.translate(text)

}
