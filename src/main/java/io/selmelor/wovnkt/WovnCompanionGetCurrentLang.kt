/*
 * Returns the current language once the shared instance is available.
 */
package io.selmelor.wovnkt

internal suspend fun getCurrentLangBody(): Lang? {
    val wovnInstance = Wovn.wovnInstance?.await() ?: return null
    return wovnInstance.getCurrentLang()
}
