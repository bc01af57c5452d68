/*
 * Awaits the shared Wovn instance and translates a view for a screen name, which may be null.
 */
package io.selmelor.wovnkt

import android.view.View

internal suspend fun translateViewBody(view: View, screen: String?) {
    val wovnInstance = Wovn.wovnInstance ?: return
    val instance = wovnInstance.await() ?: return
    instance.translateView(view, screen)
}
