package io.selmelor.wovnkt

internal suspend fun setImageStateUrlMapBody(
        imageView: android.widget.ImageView,
        urlMap: LinkedHashMap<IntArray, String?>
): Unit {
    val wovnViewOrNull = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnViewOrNull == null) {
        return
    }
    val wovnView = wovnViewOrNull.await()
    // When the awaited instance is null, the call is skipped and the URL map is not applied.
    wovnView?.setImageStateUrlMap(imageView, urlMap)

}
