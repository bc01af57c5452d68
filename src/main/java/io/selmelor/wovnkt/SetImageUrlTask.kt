package io.selmelor.wovnkt

internal suspend fun setImageUrlBody(imageView: android.widget.ImageView, url: String): Unit {
    val wovnInstance = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnInstance == null) {
        return
    }
    // Waits until the pending instance resolves before setting the URL.
    val instance = wovnInstance.await()
    instance?.setImageUrl(imageView, url)
}
