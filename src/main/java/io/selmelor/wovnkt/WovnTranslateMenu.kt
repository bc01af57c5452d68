/*
 * Awaits the shared Wovn instance and has it translate an activity's menu, skipping silently if
 * either is null.
 */
package io.selmelor.wovnkt

import android.app.Activity
import android.view.Menu

internal suspend fun translateMenuActivityBody(menu: Menu, activity: Activity) {
    val wovnInstance = Wovn.wovnInstance ?: return
    val instance = wovnInstance.await() ?: return
    instance.translateMenu(menu, activity)
}
