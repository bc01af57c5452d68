package io.selmelor.wovnkt

internal suspend fun setAdapterDropDownLayoutResourceBody(
    adapter: android.widget.Adapter,
    resource: Int
): Unit {
    val wovnViewOrNull = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnViewOrNull == null) {
        return
    }
    val wovnView = wovnViewOrNull.await()
    // When the awaited instance is null, the drop-down layout resource is not applied.
    wovnView?.setAdapterDropDownLayoutResource(adapter, resource)

}
