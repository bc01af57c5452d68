package io.selmelor.wovnkt

internal suspend fun setAdapterLayoutResourceBody(
    adapter: android.widget.Adapter,
    resource: Int
): Unit {
    val wovnInstance = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnInstance == null) {
        return
    }
    // Waits for the pending instance, so calls made before it is ready still apply.
    val instance = wovnInstance.await()
    instance?.setAdapterLayoutResource(adapter, resource)

}
