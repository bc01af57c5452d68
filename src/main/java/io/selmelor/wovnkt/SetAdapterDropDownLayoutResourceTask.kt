package io.selmelor.wovnkt

internal suspend fun setAdapterDropDownLayoutResourceBody(
    adapter: android.widget.Adapter,
    resource: Int
): Unit {
    val wovnInstance = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnInstance == null) {
        return
    }
    val instance = wovnInstance.await()
    // When the awaited instance is null, the drop-down layout resource is not applied.
    instance?.setAdapterDropDownLayoutResource(adapter, resource)

}
