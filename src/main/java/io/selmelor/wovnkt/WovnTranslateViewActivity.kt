/*
 * Awaits the shared Wovn instance and has it translate a view within an activity, returning early
 * on any null.
 */
package io.selmelor.wovnkt

import android.app.Activity
import android.view.View

internal suspend fun translateViewActivityBody(view: View, activity: Activity) {
    val wovnInstance = Wovn.wovnInstance ?: return
    val instance = wovnInstance.await() ?: return
    instance.translateView(view, activity)
}
