/*
 * Turns each public call into coroutine work on one shared scope backed by the Default dispatcher.
 * Most calls launch a job, add it to the jobs queue and return at once. The getters translate,
 * imageUrl and getCurrentLang instead block the caller with runBlocking until their body returns.
 * Language changes run through a single-slot view of the Default pool, while other jobs may
 * interleave with them. loadData stores the deferred instance that changeLang, changeToSystemLang,
 * addCallback and async await, and those four do nothing if it has not been set when they run.
 */
package io.selmelor.wovnkt

import android.app.Activity
import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.Adapter
import android.widget.ImageView
import io.selmelor.wovnkt.api.TranslationSource
import io.selmelor.wovnkt.image2.ImageLoader
import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class Wovn {
    companion object {
        const val SDK_VERSION = "1.1.0"

        /**
         * Set by loadData, and each later call replaces the previous deferred, so awaits that
         * start afterwards see only the newest load; null until the first loadData.
         */
        internal var wovnInstance: Deferred<WovnInstance?>? = null

        /**
         * Built with no parent job, so nothing in this file cancels the coroutines it launches.
         */
        internal val scope = CoroutineScope(Dispatchers.Default)
        /**
         * Language changes run one at a time, in the order they were called.
         */
        private val langOrder = Dispatchers.Default.limitedParallelism(1)
        /**
         * Holds each job launched by the methods below; a ConcurrentLinkedQueue lets calls from
         * any thread append without locking.
         */
        internal val jobs = ConcurrentLinkedQueue<Job>()

        internal fun loadData(
                context: Context,
                translationSource: TranslationSource,
                defaultScreen: String? = null) {

            // Created on the calling thread before the coroutine starts, then handed to
            // loadDataBody.
            val imageLoader = ImageLoader(context)

            // async starts right away on the Default pool; an awaiting method that gets a null
            // result here returns without acting.
            wovnInstance = scope.async {
                loadDataBody(
                        context, translationSource, imageLoader, defaultScreen)
            }
        }

        @JvmStatic
        fun imageUrl(view: ImageView): String? = runBlocking {
            imageUrlBody(view)
        }

        @JvmStatic
        fun setImageUrl(view: ImageView, url: String) {

            // This returns at once. Jobs run in parallel on the Default pool, so two calls, such
            // as two setImageUrl calls, may finish in either order.
            jobs.add(scope.launch {
                setImageUrlBody(view, url)
            })
        }

        @JvmStatic
        fun setImageUrl(view: ImageView, url: String, density: Int) {

            jobs.add(scope.launch {
                setImageUrlWithDensityBody(view, url, density)
            })
        }

        @JvmStatic
        fun setImageStateUrlMap(
                view: ImageView,
                stateUrlMap: LinkedHashMap<IntArray, String?>) {

            jobs.add(scope.launch {
                setImageStateUrlMapBody(view, stateUrlMap)
            })
        }

        @JvmStatic
        fun translateView(view: View, screen: String? = null) {

            jobs.add(scope.launch {
                translateViewBody(view, screen)
            })
        }

        @JvmStatic
        fun translateView(view: View, activity: Activity) {

            jobs.add(scope.launch {
                translateViewActivityBody(view, activity)
            })
        }

        @JvmStatic
        fun translateMenu(menu: Menu, screen: String? = null) {

            jobs.add(scope.launch {
                translateMenuBody(menu, screen)
            })
        }

        @JvmStatic
        fun translateMenu(menu: Menu, activity: Activity) {

            jobs.add(scope.launch {
                translateMenuActivityBody(menu, activity)
            })
        }

        @JvmStatic
        fun translate(src: String): String? = runBlocking {
            translateBody(src)
        }

        @JvmStatic
        fun getCurrentLang(): Lang? = runBlocking {
            getCurrentLangBody()
        }

        @JvmStatic
        fun changeLang(lang: Lang) {

            jobs.add(scope.launch(langOrder) {
                // If loadData has not run yet, wovnInstance is null and the change is dropped
                // rather than queued.
                val instance = wovnInstance?.await() ?: return@launch
                instance.changeLang(lang)
            })
        }

        @JvmStatic
        fun changeToSystemLang() {

            jobs.add(scope.launch(langOrder) {
                // Dropped in the same way as changeLang when no load has started.
                val instance = wovnInstance?.await() ?: return@launch
                instance.changeToSystemLang()
            })
        }

        @JvmStatic
        fun addCallback(callback: (WovnCallbackParameters) -> Unit) {

            jobs.add(scope.launch {
                // A callback added before loadData is discarded, not kept for a later instance.
                val instance = wovnInstance?.await() ?: return@launch
                instance.addCallback(callback)
            })
        }

        @JvmStatic
        fun async(callback: (WovnClient) -> Unit) {

            jobs.add(scope.launch {
                val instance = wovnInstance?.await() ?: return@launch
                // The callback runs on a Default pool thread, not the main thread, so any view
                // work inside it must switch threads itself.
                callback(WovnClient(instance))
            })
        }

        @JvmStatic
        fun setAdapterLayoutResource(adapter: Adapter, resource: Int) {

            jobs.add(scope.launch {
                setAdapterLayoutResourceBody(adapter, resource)
            })
        }

        @JvmStatic
        fun setAdapterDropDownLayoutResource(adapter: Adapter, resource: Int) {

            jobs.add(scope.launch {
                setAdapterDropDownLayoutResourceBody(adapter, resource)
            })
        }

        @JvmStatic
        internal fun undoViewTranslation(view: View) {

            jobs.add(scope.launch {
                undoViewTranslationBody(view)
            })
        }

        /**
         * Wait the end of all other jobs
         */
        @JvmStatic
        internal fun waitAll() = runBlocking {
            waitAllBody()
        }
    }
}
