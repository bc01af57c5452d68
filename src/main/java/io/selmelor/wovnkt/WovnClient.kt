/*
 * Translates text or image source into the current language, returning null when none is set.
 */
package io.selmelor.wovnkt

class WovnClient(private val wovnInstance: WovnInstance) {
    fun translate(src: String): String? {
        val currentLang = wovnInstance.currentLang
            ?: return null
        return wovnInstance.translationTextOrImage(src, currentLang)
    }
}
