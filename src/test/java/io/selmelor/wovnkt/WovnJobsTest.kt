/*
 * Checks each SDK behaviour through the running SDK, started the way ExampleApp starts it. setUp
 * copies the stubs directory into a fresh temp folder so a test can rewrite data.json without
 * touching the shared one, starts the StubTranslationServer on that copy, marks the network as
 * Wi-Fi and clears Wovn.wovnInstance. start runs the provider and builds ExampleActivity; change
 * and until wrap settle, so work the SDK posted to the main looper has run before each assert.
 */
package io.selmelor.wovnkt

import android.content.ContextWrapper
import android.content.pm.ProviderInfo
import android.content.res.ApkAssets
import android.content.res.AssetManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.StateListDrawable
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import io.selmelor.wovnkt.example.ExampleActivity
import io.selmelor.wovnkt.example.ExampleApp.Companion.reportWifi
import io.selmelor.wovnkt.example.ExampleApp.Companion.settle
import io.selmelor.wovnkt.extensions.ignore.hasWovnIgnoreIncludeParents
import io.selmelor.wovnkt.extensions.ignore.wovnIgnore
import io.selmelor.wovnkt.stubs.StubTranslationServer
import java.io.File
import java.nio.file.Files
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * One test per job, with the SDK started as the example app starts it: the stub translation API,
 * the provider and the example's assets.
 */
@RunWith(RobolectricTestRunner::class)
class WovnJobsTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var data: File
    private var server: StubTranslationServer? = null

    @Before
    fun setUp() {
        val dir = Files.createTempDirectory("stubs").toFile()
        File("stubs").copyRecursively(dir)
        data = File(dir, "data.json")
        server = StubTranslationServer(data, 18765)
        reportWifi(app)
        // Cleared so state held by an earlier test's instance is not seen here.
        Wovn.wovnInstance = null
    }

    @After
    fun tearDown() {
        server?.stop()
        // Some tests change the default locale; resetting it keeps later tests starting in
        // English.
        Locale.setDefault(Locale.US)
    }

    private fun start(): ExampleActivity {
        Robolectric.setupContentProvider(WovnInitProvider::class.java)
        return Robolectric.buildActivity(ExampleActivity::class.java).setup().get().also { settle() }
    }

    private fun change(lang: Lang) {
        Wovn.changeLang(lang)
        settle()
    }

    private fun editData(edit: (JSONObject) -> Unit) {
        // The server reads this file, so an edit made while the SDK runs shows up in its next
        // responses.
        data.writeText(JSONObject(data.readText()).also(edit).toString())
    }

    private fun ja(text: String) = JSONObject().put("ja", org.json.JSONArray().put(JSONObject().put("data", text)))

    private fun until(seconds: Int, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        // Keeps settling until the condition holds or the time is up, then asserts once more, so a
        // timeout fails with the last state.
        while (!condition() && System.currentTimeMillis() < end) settle()
        assertTrue(condition())
    }

    private fun texts(a: ExampleActivity) = listOf(
        a.greeting.text, a.name.hint, a.notifications.textOn, a.notifications.textOff,
        a.fruit.adapter.getItem(0), a.fruit.adapter.getItem(1)).map { it.toString() }

    @Test
    fun startFetchesSettingsAndStoresThemInTheCache() {
        start()
        // The settings land in project_data.gz under the cache directory, and the current language
        // comes from the default locale, English here.
        assertTrue(File(app.cacheDir, "project_data.gz").exists())
        assertEquals(Lang.english, Wovn.getCurrentLang())
    }

    @Test
    fun startWithoutTokenLeavesTheSdkInert() {
        val apk = File(app.cacheDir, "notoken.apk")
        // Builds a one-entry APK whose assets hold a wovn.properties without a token, and serves
        // it through a ContextWrapper so the provider reads it instead of the example's.
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/wovn.properties"))
            it.write("env=dev\nhost=127.0.0.1:18765\n".toByteArray())
        }
        val assets = AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.path)).build()
        val context = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = assets
        }
        // Starts the provider by hand, with the wrapped context, instead of through Robolectric.
        WovnInitProvider().attachInfo(context, ProviderInfo())
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        change(Lang.japanese)
        // Without a token no instance exists, and the greeting stays in English after the language
        // change.
        assertNull(Wovn.wovnInstance)
        assertEquals("Hello", activity.greeting.text.toString())
    }

    @Test
    fun startWithATokenTheServerDoesNotKnowLeavesTheScreenUntranslated() {
        // The server's data now names another token; start still completes, but neither the screen
        // nor translate gets a translation.
        editData { it.put("token", "another-token") }
        val activity = start()
        change(Lang.japanese)
        assertEquals("Hello", activity.greeting.text.toString())
        assertNull(Wovn.translate("Hello"))
    }

    @Test
    fun translateViewByScreenTranslatesEachKindOfView() {
        start()
        change(Lang.japanese)
        val edit = EditText(app).apply { setText("Apple"); hint = "Your name" }
        val list = ListView(app).apply { adapter = ArrayAdapter(app, android.R.layout.simple_list_item_1, listOf("Orange")) }
        val auto = AutoCompleteTextView(app).apply { setAdapter(ArrayAdapter(app, android.R.layout.simple_list_item_1, listOf("Apple"))) }
        val root = LinearLayout(app).apply { listOf(TextView(app).apply { text = "Hello" }, edit, list, auto).forEach { addView(it) } }
        // Registers the root under the example's screen name, so translations fetched for
        // ExampleActivity apply to it.
        Wovn.translateView(root, "ExampleActivity")
        settle()
        assertEquals("こんにちは", (root.getChildAt(0) as TextView).text.toString())
        // The typed text Apple stays while the hint is translated; adapter-backed views get
        // translated items.
        assertEquals("Apple", edit.text.toString())
        assertEquals("お名前", edit.hint.toString())
        assertEquals("みかん", list.adapter.getItem(0))
        assertEquals("りんご", auto.adapter.getItem(0))
    }

    @Test
    fun translateMenuTranslatesTitlesAndSubMenus() {
        val menu = start().menu!!
        change(Lang.japanese)
        assertEquals("設定", menu.getItem(0).title.toString())
        assertEquals("ヘルプ", menu.getItem(1).subMenu!!.getItem(0).title.toString())
    }

    @Test
    fun changeLangAndBackAndSystemLang() {
        val activity = start()
        change(Lang.japanese)
        assertEquals(listOf("こんにちは", "お名前", "オン", "オフ", "りんご", "みかん"), texts(activity))
        change(Lang.english)
        assertEquals(listOf("Hello", "Your name", "On", "Off", "Apple", "Orange"), texts(activity))
        // changeToSystemLang reads the default locale: Japan gives Japanese and he gives Hebrew.
        Locale.setDefault(Locale.JAPAN)
        Wovn.changeToSystemLang()
        settle()
        assertEquals(Lang.japanese, Wovn.getCurrentLang())
        assertEquals("こんにちは", activity.greeting.text.toString())
        Locale.setDefault(Locale("he"))
        Wovn.changeToSystemLang()
        settle()
        assertEquals(Lang.hebrew, Wovn.getCurrentLang())
    }

    @Test
    fun translateAndClientTranslate() {
        start()
        change(Lang.japanese)
        assertEquals("こんにちは", Wovn.translate("Hello"))
        val results = CopyOnWriteArrayList<String?>()
        Wovn.async { client -> results.add(client.translate("Help")) }
        // waitAll returns only after the block has run, so results holds its one value.
        Wovn.waitAll()
        assertEquals(listOf("ヘルプ"), results)
    }

    @Test
    fun imagesFollowTheLanguage() {
        val offline = "http://127.0.0.1:18765/images/offline.png"
        // Maps offline.png to missing.png in the Japanese data; setting that URL later must not
        // raise an uncaught exception.
        editData { it.getJSONObject("screens").getJSONObject("ExampleActivity").getJSONObject("img_vals").put(offline, ja("http://127.0.0.1:18765/images/missing.png")) }
        val activity = start()
        val stateView = ImageView(app).apply { setImageDrawable(ColorDrawable(0)) }
        // Only the pressed state gets a URL; the entry mapped to null is dropped.
        Wovn.setImageStateUrlMap(stateView, linkedMapOf(intArrayOf(android.R.attr.state_pressed) to ExampleActivity.IMAGE_URL, intArrayOf() to null))
        change(Lang.japanese)
        // Images arrive asynchronously, so until waits for both drawables to be replaced by loaded
        // ones.
        until(10) { activity.picture.drawable is BitmapDrawable && stateView.drawable is StateListDrawable }
        assertEquals("http://127.0.0.1:18765/images/image_ja.png", Wovn.imageUrl(activity.picture))
        val crashes = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Uncaught exceptions on any thread are collected instead of ending the run, so the
            // assert below can check that none happened.
            Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
            Wovn.setImageUrl(ImageView(app), offline)
            settle()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(emptyList<Throwable>(), crashes)
        change(Lang.english)
        // Back in English, the picture shows its original drawable again and imageUrl gives the
        // URL as set.
        assertTrue(activity.picture.drawable is ColorDrawable)
        assertEquals(ExampleActivity.IMAGE_URL, Wovn.imageUrl(activity.picture))
    }

    @Test
    fun adapterLayoutResourcesSurviveTheTranslatedAdapter() {
        start()
        change(Lang.japanese)
        val adapter = ArrayAdapter(app, android.R.layout.simple_spinner_item, listOf("Apple"))
        Wovn.setAdapterLayoutResource(adapter, android.R.layout.simple_list_item_1)
        Wovn.setAdapterDropDownLayoutResource(adapter, android.R.layout.simple_dropdown_item_1line)
        val spinner = Spinner(app).apply { this.adapter = adapter }
        Wovn.translateView(spinner, "ExampleActivity")
        settle()
        val translated = spinner.adapter as ArrayAdapter<*>
        assertEquals("りんご", translated.getItem(0))
        // mResource and mDropDownResource are ArrayAdapter's private layout fields, read by
        // reflection to show the registered layouts were carried over.
        assertEquals(android.R.layout.simple_list_item_1, field(translated, "mResource"))
        assertEquals(android.R.layout.simple_dropdown_item_1line, field(translated, "mDropDownResource"))
    }

    private fun field(adapter: ArrayAdapter<*>, name: String) =
        ArrayAdapter::class.java.getDeclaredField(name).apply { isAccessible = true }.get(adapter)

    @Test
    fun callbacksReceiveEachTranslatedValue() {
        val activity = start()
        val received = CopyOnWriteArrayList<WovnCallbackParameters>()
        Wovn.addCallback { received.add(it) }
        change(Lang.japanese)
        // WovnCallbackParameters is compared by value, so view, source, translation and language
        // must all match.
        assertTrue(received.contains(WovnCallbackParameters(activity.greeting, "Hello", "こんにちは", Lang.japanese)))
    }

    @Test
    fun ignoredViewGoesBackToItsSourceAndStaysThere() {
        val activity = start()
        change(Lang.japanese)
        // Setting wovnIgnore and settling restores the source text, and it stays through later
        // language changes while other views keep theirs.
        activity.greeting.wovnIgnore = true
        settle()
        assertEquals("Hello", activity.greeting.text.toString())
        change(Lang.english)
        change(Lang.japanese)
        assertEquals("Hello", activity.greeting.text.toString())
        assertEquals("お名前", activity.name.hint.toString())
        val child = TextView(app)
        LinearLayout(app).apply { wovnIgnore = true; addView(child) }
        // A parent's ignore flag also counts for its children.
        assertTrue(child.hasWovnIgnoreIncludeParents())
    }

    @Test
    fun laterStartWithoutServerRunsFromTheCache() {
        start()
        // With the server gone, the second start can only translate from what the first one
        // cached.
        server!!.stop()
        server = null
        val activity = start()
        change(Lang.japanese)
        assertEquals("こんにちは", activity.greeting.text.toString())
    }

    @Test
    fun translationsAreRefreshedAndSeenTextsReported() {
        val activity = start()
        change(Lang.japanese)
        // Changes Hello's translation on the server; the periodic refetch must carry it to the
        // view within the wait.
        editData { it.getJSONObject("screens").getJSONObject("ExampleActivity").getJSONObject("text_vals").put("Hello", ja("やあ")) }
        until(10) { activity.greeting.text.toString() == "やあ" }
        // Reports carry the screen's texts, menu titles and image URLs, recorded by the server
        // under the screen name.
        until(10) { server!!.reported["ExampleActivity"].orEmpty().containsAll(listOf("Hello", "Settings", ExampleActivity.IMAGE_URL)) }
    }
}
