package io.selmelor.wovnkt

internal suspend fun setImageUrlWithDensityBody(
        imageView: android.widget.ImageView,
        url: String,
        density: Int
): Unit {
    val wovnInstance = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnInstance == null) {
        return
    }
    val instance = wovnInstance.await()
    // url and density pass through unchanged; a null instance skips the call.
    instance?.setImageUrl(imageView, url, density)

}
