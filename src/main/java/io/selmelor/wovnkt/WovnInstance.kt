/*
 * Holds the translation state shared by every Wovn call and applies it to registered views and
 * menus. A translate call resolves the screen (argument, then defaultScreen), fetches that
 * screen's page once under fetchLock into the store and saves the store to the file cache, records
 * the view or menu in ScreenCache, then posts the apply and a report of the collected texts to the
 * main thread. changeLang and translationUpdater use the ScreenCache snapshots to apply
 * translations again. currentLang, the store and loadedScreens are read both from coroutines and
 * from the main thread.
 */
package io.selmelor.wovnkt

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.View
import android.widget.Adapter
import android.widget.ImageView
import io.selmelor.wovnkt.adaptercache.AdapterPositionCache
import io.selmelor.wovnkt.api.TranslationSource
import io.selmelor.wovnkt.image2.ImageLoader
import io.selmelor.wovnkt.report.ReportSender
import io.selmelor.wovnkt.scraping.ScrapingResult
import io.selmelor.wovnkt.scraping.ScreenCache
import io.selmelor.wovnkt.scraping.ViewTranslator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The core every Wovn call reaches. Views and menus are changed on the main thread only: the work
 * is posted there and never awaited, so a job never blocks on the main thread.
 */
class WovnInstance internal constructor(
    private val translationSource: TranslationSource,
    private val reportSender: ReportSender,
    private val imageLoader: ImageLoader,
    private val defaultScreen: String?,
    private val pageRefreshInterval: Double,
    private val reportInterval: Double,
    private val cache: FileCache,
    private val runInAppLocalization: Boolean,
    private val runInOfflineMode: Boolean,
    private val cacheExpireHours: Long
) {
    /**
     * Filled by fetchScreen and loadCacheFromFile; each apply takes one get() and uses it for both
     * the text and the image map.
     */
    private val store = SafeTranslationStore()
    private val screenCache = ScreenCache()
    private val callbacks = CopyOnWriteArrayList<(WovnCallbackParameters) -> Unit>()
    /**
     * Each value the translator reports goes to all callbacks added so far; the copy-on-write list
     * lets addCallback run while the main thread iterates.
     */
    private val viewTranslator = ViewTranslator { params -> callbacks.forEach { it(params) } }
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Serialises fetches from prepareScreen and translationUpdater, so a screen is not fetched
     * twice at once and saveCacheToFile never runs concurrently with itself.
     */
    private val fetchLock = Mutex()

    /** Screens whose pages are fetched, and refetched by translationUpdater. */
    val loadedScreens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    @Volatile
    @get:JvmName("currentLangValue")
    var currentLang: Lang? = Lang.localeLang()
        private set

    fun getCurrentLang(): Lang? = currentLang

    fun addCallback(callback: (WovnCallbackParameters) -> Unit) {
        callbacks.add(callback)
    }

    suspend fun translateView(view: View, screen: String?) {
        translateView(view, screen) { mainHandler.post(it) }
    }

    suspend fun translateView(view: View, activity: Activity) {
        // The activity's simple class name becomes the screen, so ExampleActivity's views are
        // looked up under the page named ExampleActivity.
        translateView(view, activity.javaClass.simpleName) { activity.runOnUiThread(it) }
    }

    private suspend fun translateView(view: View, screen: String?, runOnMain: (Runnable) -> Unit) {
        // Returns before registering anything when localization is off or no screen resolves, so
        // such a view is also skipped by later changeLang calls.
        val target = prepareScreen(screen, view) ?: return
        // Recorded before the post, so changeLang and translationUpdater find the view even if the
        // posted runnable has not run yet.
        screenCache.getViewScreens().setScreen(view, target)
        runOnMain(Runnable {
            applyView(view)
            // Texts are collected on the same main-thread pass, right after the apply, and
            // reported under the resolved screen.
            report(viewTranslator.collectTexts(view), target)
        })
    }

    suspend fun translateMenu(menu: Menu, screen: String?) {
        translateMenu(menu, screen) { mainHandler.post(it) }
    }

    suspend fun translateMenu(menu: Menu, activity: Activity) {
        translateMenu(menu, activity.javaClass.simpleName) { activity.runOnUiThread(it) }
    }

    private suspend fun translateMenu(menu: Menu, screen: String?, runOnMain: (Runnable) -> Unit) {
        val target = prepareScreen(screen, menu) ?: return
        screenCache.getMenuScreens().setScreen(menu, target)
        runOnMain(Runnable {
            applyMenu(menu)
            report(viewTranslator.collectMenuTexts(menu), target)
        })
    }

    /**
     * Resolves the screen of a view or menu and fetches its page the first time it is needed.
     * Null when nothing is to be translated.
     */
    private suspend fun prepareScreen(screen: String?, target: Any): String? {
        if (!runInAppLocalization) return null
        val resolved = screen ?: defaultScreen
        if (resolved == null) {
            Logger.warn("No screen for ${target.javaClass.simpleName}: left untranslated")
            return null
        }
        if (!runInOfflineMode) {
            fetchLock.withLock {
                // Checked inside the lock, so two callers for the same new screen fetch it once; a
                // failed fetch leaves the screen out of loadedScreens and the next call tries
                // again.
                if (!loadedScreens.contains(resolved) && fetchScreen(resolved)) {
                    saveCacheToFile()
                    loadedScreens.add(resolved)
                }
            }
        }
        return resolved
    }

    private suspend fun fetchScreen(screen: String): Boolean =
        try {
            Logger.verboseGettingScreen(screen)
            store.set(translationSource.fetchTranslation(screen))
            true
        } catch (e: Exception) {
            Logger.exception(e, "fetch screen $screen")
            false
        }

    private fun report(result: ScrapingResult, screen: String) {
        reportSender.addValues(result.textValues, result.imageValues, screen)
    }

    /** Main thread only. */
    private fun applyView(view: View) {
        val lang = currentLang ?: return
        val translations = store.get()
        viewTranslator.translateView(
            lang, view, translations.getTextTranslations(lang),
            translations.getImageTranslations(lang, imageLoader))
    }

    /** Main thread only. */
    private fun applyMenu(menu: Menu) {
        val lang = currentLang ?: return
        val translations = store.get()
        viewTranslator.translateMenu(
            lang, menu, translations.getTextTranslations(lang),
            translations.getImageTranslations(lang, imageLoader))
    }

    private fun applyAgain(views: Map<View, String>, menus: Map<Menu, String>) {
        // Posted even when called from the main thread, so the applies run after work already
        // queued there.
        mainHandler.post {
            views.keys.forEach { applyView(it) }
            menus.keys.forEach { applyMenu(it) }
        }
    }

    fun changeLang(lang: Lang) {
        Logger.verboseChangeLang(currentLang.toString(), lang.toString())
        currentLang = lang
        // The language is stored first so the posted applies read it; only views and menus
        // registered at this moment are in the snapshots.
        applyAgain(screenCache.getViewScreens().snapshot(), screenCache.getMenuScreens().snapshot())
    }

    fun changeToSystemLang() {
        Lang.localeLang()?.let { changeLang(it) }
    }

    fun translate(text: String): String? {
        val lang = currentLang ?: return null
        return translationTextOrImage(text, lang)
    }

    fun translationTextOrImage(src: String, lang: Lang): String? {
        if (!runInAppLocalization) return null
        val translations = store.get()
        // Text translations win; a source that is only an image URL yields its translated URL as a
        // string.
        return translations.getText(lang, src) ?: translations.getImageUrl(lang, src)?.toString()
    }

    fun undoViewTranslation(view: View) {
        screenCache.getViewScreens().removeView(view)
        // The view leaves ScreenCache even when currentLang is null, so later language changes
        // skip it either way.
        val lang = currentLang ?: return
        mainHandler.post { viewTranslator.translateViewTree(lang, view) }
    }

    fun setImageUrl(view: ImageView, url: String) {
        viewTranslator.imageUrls[view] = url
        // Posts an apply of just this view, so the new URL is handled without another
        // translateView call.
        mainHandler.post { applyView(view) }
    }

    fun setImageUrl(view: ImageView, url: String, density: Int) {
        // Stored before the URL, so the apply posted by setImageUrl already sees the density.
        viewTranslator.densities[view] = density
        setImageUrl(view, url)
    }

    fun setImageStateUrlMap(view: ImageView, stateUrlMap: LinkedHashMap<IntArray, String?>) {
        val urls = LinkedHashMap<IntArray, String>()
        // States mapped to null get no entry: in WovnJobsTest the empty state mapped to null
        // leaves only the pressed state.
        stateUrlMap.forEach { (state, url) -> if (url != null) urls[state] = url }
        viewTranslator.imageStateUrls[view] = urls
        mainHandler.post { applyView(view) }
    }

    fun imageUrl(view: ImageView): String? {
        val url = viewTranslator.imageUrls[view] ?: return null
        // Without a current language or a translation, the URL as set comes back; in English the
        // example picture returns IMAGE_URL itself.
        val lang = currentLang ?: return url
        return store.get().getImageUrl(lang, url)?.toString() ?: url
    }

    fun setAdapterLayoutResource(adapter: Adapter, resource: Int) {
        AdapterPositionCache.putLayoutResource(adapter, resource)
    }

    fun setAdapterDropDownLayoutResource(adapter: Adapter, resource: Int) {
        AdapterPositionCache.putDropDownLayoutResource(adapter, resource)
    }

    fun loadCacheFromFile() {
        // cacheExpireHours goes to the store, which decides whether the saved data is too old to
        // use.
        cache.restore(CACHE_KEY) { store.deserialize(it, cacheExpireHours) }
    }

    private fun saveCacheToFile() {
        cache.store(CACHE_KEY) { store.serialize(it) }
    }

    fun deleteCacheFromFile() {
        cache.delete(CACHE_KEY)
    }

    /**
     * Refetches every loaded screen at once and then every pageRefreshInterval seconds, and applies
     * the current language again to the views and menus of those screens.
     */
    suspend fun translationUpdater() {
        while (true) {
            // Copied once per round, so screens added during the fetches wait for the next round.
            val screens = loadedScreens.toSet()
            var fetched = false
            fetchLock.withLock {
                // fetchScreen is evaluated before the ||, so every screen is fetched even after
                // one succeeds; fetched ends true if any succeeded.
                screens.forEach { fetched = fetchScreen(it) || fetched }
                if (fetched) saveCacheToFile()
            }
            // Applied again only when something arrived; if every fetch failed, views keep their
            // current translation.
            if (fetched) {
                applyAgain(
                    screenCache.getViewScreens().filterByScreens(screens),
                    screenCache.getMenuScreens().filterByScreens(screens))
            }
            // The interval is in seconds: 1.5 gives a delay of 1500 ms.
            delay((pageRefreshInterval * 1000).toLong())
        }
    }

    suspend fun scheduleReport() {
        while (true) {
            // The delay comes first, so nothing is sent until one interval has passed; a failed
            // send is only logged and the loop continues.
            delay((reportInterval * 1000).toLong())
            try {
                reportSender.sendReports()
            } catch (e: Exception) {
                Logger.exception(e, "report")
            }
        }
    }

    companion object {
        private const val CACHE_KEY = "translations"
    }
}
