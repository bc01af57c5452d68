package io.selmelor.wovnkt

import android.view.View

/**
 * Suspends until the instance resolves; returns quietly if either is null.
 */
suspend fun translateView(view: View, text: String) {
    val wovnInstance = Wovn.wovnInstance ?: return
    val instance = wovnInstance.await() ?: return
    instance.translateView(view, text)
}
