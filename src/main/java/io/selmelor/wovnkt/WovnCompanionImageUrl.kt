/*
 * Returns the given ImageView's image URL from the shared instance, or null.
 */
package io.selmelor.wovnkt

import android.widget.ImageView

internal suspend fun imageUrlBody(imageView: ImageView): String? {
    val wovnInstance = Wovn.wovnInstance?.await() ?: return null
    return wovnInstance.imageUrl(imageView)
}
