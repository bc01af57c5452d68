/*
 * Awaits the shared Wovn instance, if one was requested, then translates the menu with it.
 */
package io.selmelor.wovnkt

internal suspend fun translateMenuBody(menu: android.view.Menu, screen: String?): Unit {
    val wovnInstance = Wovn.wovnInstance ?: return
    wovnInstance.await()?.translateMenu(menu, screen)

}
