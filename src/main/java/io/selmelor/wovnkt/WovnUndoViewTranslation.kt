/*
 * Awaits the shared Wovn instance and reverts a view's translation, doing nothing on any null.
 */
package io.selmelor.wovnkt

import android.view.View

internal suspend fun undoViewTranslationBody(view: View) {
    val wovnInstance = Wovn.wovnInstance ?: return
    val instance = wovnInstance.await() ?: return
    instance.undoViewTranslation(view)
}
