package io.selmelor.wovnkt

internal suspend fun setImageUrlBody(imageView: android.widget.ImageView, url: String): Unit {
    val wovnViewOrNull = Wovn.wovnInstance

    // No Wovn instance has been requested yet, so there is nothing to apply.
    if (wovnViewOrNull == null) {
        return
    }
    // Waits until the pending instance resolves before setting the URL.
    val wovnView = wovnViewOrNull.await()
    wovnView?.setImageUrl(imageView, url)
}
