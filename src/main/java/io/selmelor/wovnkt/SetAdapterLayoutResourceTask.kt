package io.selmelor.wovnkt

internal suspend fun setAdapterLayoutResourceBody(
    adapter: android.widget.Adapter,
    resource: Int
): Unit {
    val wovnViewOrNull = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnViewOrNull == null) {
        return
    }
    // Waits for the pending instance, so calls made before it is ready still apply.
    val wovnView = wovnViewOrNull.await()
    wovnView?.setAdapterLayoutResource(adapter, resource)

}
