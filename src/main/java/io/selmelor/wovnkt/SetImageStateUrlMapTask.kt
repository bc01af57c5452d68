package io.selmelor.wovnkt

internal suspend fun setImageStateUrlMapBody(
        imageView: android.widget.ImageView,
        urlMap: LinkedHashMap<IntArray, String?>
): Unit {
    val wovnInstance = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnInstance == null) {
        return
    }
    val instance = wovnInstance.await()
    // When the awaited instance is null, the call is skipped and the URL map is not applied.
    instance?.setImageStateUrlMap(imageView, urlMap)

}
