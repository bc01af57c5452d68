package io.selmelor.wovnkt.image

import android.graphics.drawable.Drawable
import io.selmelor.wovnkt.Lang
import io.selmelor.wovnkt.image2.ImageLoader
import java.net.URL

/**
 * Holds an image URL, its language and the loader that fetches it.
 */
data class URLImageTranslationInfo(
    private val imageLoader: ImageLoader,
    private val url: URL,
    val lang: Lang
) : ImageSource {

    override fun getImageUrl(): URL {
        return url
    }

    /**
     * A null density falls back to the loader's default, and repeated loads of one URL are served
     * from the loader's cache.
     */
    override fun loadImage(density: Int?, callback: (Drawable) -> Unit) {
        imageLoader.load(url, density, callback)
    }
}
