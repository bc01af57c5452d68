/*
 * Returns the awaited Wovn instance's translation, or null when no instance exists or resolves.
 */
package io.selmelor.wovnkt

internal suspend fun translateBody(text: String): String? {
    val wovnInstance = Wovn.wovnInstance ?: return null
    return wovnInstance.await()?.translate(text)

}
