/*
 * Fetches images from URLs into drawables and caches each result in memory by URL. load answers
 * from the cache at once, or hands an ImageRequest to a DrawableLoader. By default that loader is
 * a fresh AsyncTask that reads the URL's stream off the main thread. It decodes the stream as a
 * bitmap, or for .svg paths through an SVG loader found by reflection. The drawable reaches the
 * caller through a callback that first stores it in the cache, and a failed fetch or decode never
 * calls back.
 */
package io.selmelor.wovnkt.image2

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.AsyncTask
import android.util.DisplayMetrics
import io.selmelor.wovnkt.Logger
import java.io.IOException
import java.io.InputStream
import java.net.URL

class ImageLoader(
    private val context: Context? = null,
    private val fetcher: DrawableLoader? = null
) {
    /**
     * Keyed by URL alone, so a hit returns whatever density the first load of that URL used;
     * entries are never evicted.
     */
    private val cache: MutableMap<URL, Drawable> = mutableMapOf()

    // Density used when the caller gives none.
    private val defaultDensity: Int = DisplayMetrics.DENSITY_DEFAULT

    fun load(url: URL, density: Int?, callback: (Drawable) -> Unit) {
        val cached = this.cache[url]
        if (cached != null) {
            callback(cached)
        } else {
            // A default task is built per load because an AsyncTask can run only once; an injected
            // fetcher is the same object on every call, and its callback is replaced each time.
            val loader = this.fetcher ?: DrawableLoadTask()
            loader.init(this.context)
            loader.setCallback { drawable ->
                this.cache[url] = drawable
                callback(drawable)
            }

            // A null density falls back to DENSITY_DEFAULT, which is 160.
            val params = ImageRequest(url, density ?: this.defaultDensity)

            loader.execute2(params)
        }
    }

    /**
     * Fetches the drawable asynchronously.
     */
    private class DrawableLoadTask
        : AsyncTask<ImageRequest, Void, Drawable?>(), DrawableLoader {

        private var callback: ((Drawable) -> Unit)? = null
        private var context: Context? = null

        override fun init(context: Context?) {
            this.context = context
        }

        override fun setCallback(callback: ((Drawable) -> Unit)?) {
            this.callback = callback
        }

        fun getContext(): Context? {
            return context
        }

        fun getCallback(): ((Drawable) -> Unit)? {
            return callback
        }

        override fun doInBackground(vararg paramsList: ImageRequest): Drawable? {
            if (0 <= paramsList.size) {
                val params = paramsList[0]
                // An image that can't be fetched, e.g. offline, yields null like one that can't be
                // decoded, and the stream is closed once read.
                val stream = try { params.url.content as InputStream } catch (e: IOException) { return null }
                val path = params.url.toString()
                if (path.endsWith(".svg", true)) { // ignore extension case
                    return stream.use { decodeSvg(it) }
                } else {
                    val bitmap = stream.use { BitmapFactory.decodeStream(it) } ?: return null
                    // Tagging the density lets BitmapDrawable scale: with resources present, a
                    // 100-pixel bitmap tagged 160 reports 200 pixels on a 320-dpi screen.
                    bitmap.density = params.density
                    return BitmapDrawable(getContext()?.resources, bitmap)
                }
            } else {
                return null
            }
        }

        // Runs on the main thread; a null result drops the request, so the caller's callback is
        // never called.
        override fun onPostExecute(drawable: Drawable?) {
            super.onPostExecute(drawable)
            val callback = this.getCallback()
            if (drawable != null && callback != null) {
                callback(drawable)
            }
        }

        override fun execute2(vararg params: ImageRequest): AsyncTask<ImageRequest, Void, Drawable?> {
            return execute(*params)
        }

        private fun decodeSvg(stream: InputStream): Drawable? {
            try {
                // The SVG loader is looked up by name at run time, so SVG decoding works only when
                // that class is on the classpath; only a Bitmap result is used.
                val clazz = Class.forName("io.selmelor.wovnandroidsvg.WovnSvgImageLoader")
                val instance = clazz.newInstance()
                val buildDrawable = clazz.getMethod(
                    "bulidDrawable", InputStream::class.java
                )
                val result = buildDrawable.invoke(instance, stream)
                if (result != null) {
                    return if (result is Bitmap) {
                        BitmapDrawable(getContext()?.resources, result)
                    } else {
                        null
                    }
                } else {
                    return null
                }
            } catch (e: Exception) {
                // Any other exception, such as one thrown inside the invoked method, returns null
                // without a log.
                if (e is ClassNotFoundException) { // 'clazz' does not exist
                    Logger.warn("SvgImageLoader does not exist")
                } else if (e is InstantiationException
                       ||  e is IllegalAccessException) {
                                                   // clazz.newInstance() failed
                    Logger.error("failed to create instance of SvgImageLoader")
                } else if (e is NoSuchMethodException
                       ||  e is SecurityException) { // clazz.getMethod() failed
                    Logger.error("failed to find method")
                }
                return null
            }
        }
    }
}
