package io.selmelor.wovnkt

internal suspend fun setImageUrlWithDensityBody(
        imageView: android.widget.ImageView,
        srcName: String,
        resType: Int
): Unit {
    val wovnViewOrNull = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnViewOrNull == null) {
        return
    }
    val wovnView = wovnViewOrNull.await()
    // srcName and resType pass through unchanged; a null instance skips the call.
    wovnView?.setImageUrl(imageView, srcName, resType)

}
