/*
 * Checks single SDK pieces directly, without starting the provider: page and settings parsing,
 * host choice, the translation stores and their saved form, report sampling and buffering, text
 * normalization, locale mapping, the view translator, API failure types and the file cache. Most
 * tests build their inputs in memory; apiClientClassifiesFailures runs a local HttpServer on a
 * free port and picks each response from the request path, which carries the token.
 */
package io.selmelor.wovnkt

import android.widget.EditText
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import io.selmelor.wovnkt.api.ApiClient
import io.selmelor.wovnkt.api.ApiClient.ApiException.FailureType
import io.selmelor.wovnkt.api.ConnectionConfig
import io.selmelor.wovnkt.api.PageData
import io.selmelor.wovnkt.api.PageDataParser
import io.selmelor.wovnkt.api.ProjectSettings
import io.selmelor.wovnkt.api.RawPageData
import io.selmelor.wovnkt.api.ScreenList
import io.selmelor.wovnkt.api.TranslationSource
import io.selmelor.wovnkt.report.NetworkMonitorable
import io.selmelor.wovnkt.report.ReportBuffer
import io.selmelor.wovnkt.report.ReportSender
import io.selmelor.wovnkt.report.ReportingConfig
import io.selmelor.wovnkt.scraping.ViewTranslator
import io.selmelor.wovnkt.text.normalize
import io.selmelor.wovnkt.translation.ImageTranslation
import io.selmelor.wovnkt.translation.TranslationStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The rules, branches and error paths that the jobs rest on.
 */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    /**
     * The source language and the text's target code are parameters, so a test can pass a code the
     * parser does not know.
     */
    private fun page(language: String, textLang: String) = RawPageData(
        """{"language":"$language","published_langs":["en","ja"],
           "text_vals":{"Hello":{"$textLang":[{"data":"こんにちは"}]}},"img_vals":{}}""")

    @Test
    fun pageDataParserResolvesLanguagesAndFailsOnAnUnknownCode() {
        val data = PageDataParser().parsePageData(page("en", "ja"))
        val text = data.textTranslations.single()
        assertEquals(listOf("Hello", "こんにちは", Lang.japanese), listOf(text.sourceValue, text.targetValue, text.targetLanguage))
        assertEquals(setOf(Lang.english, Lang.japanese), data.publishedLanguages)
        // An unknown code in one text entry makes the whole parse throw instead of dropping that
        // entry.
        assertThrows(PageDataParser.PageDataParseException::class.java) { PageDataParser().parsePageData(page("en", "xx")) }
    }

    @Test
    fun projectSettingsDefaultsAndRoundTrip() {
        val defaults = ProjectSettings("{}")
        // An empty JSON object gives every default in the listed order; reportLotRatio has none
        // and stays null.
        assertEquals(listOf(true, null, 1800L, 300L, false, false, 24L, 720L), listOf(
            defaults.isDynamicValues, defaults.reportLotRatio, defaults.pageRefreshInterval, defaults.reportInterval,
            defaults.isAppLocalization, defaults.isOfflineMode, defaults.cacheExpire, defaults.offlineCacheExpire))
        val saved = ProjectSettings("""{"app_localization":true,"offline_mode":true,"cache_expire":3,"offline_cache_expire":9}""")
        val bytes = ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { saved.writeSettings(it) } }
        // Starts from the defaults false, false, 24 and 720, so the asserted values can only come
        // from the stream.
        val restored = ProjectSettings("{}")
        ObjectInputStream(ByteArrayInputStream(bytes.toByteArray())).use { restored.readSettings(it) }
        assertEquals(listOf(true, true, 3L, 9L),
            listOf(restored.isAppLocalization, restored.isOfflineMode, restored.cacheExpire, restored.offlineCacheExpire))
    }

    @Test
    fun connectionConfigChoosesHostsAndScheme() {
        // The second argument is false and the env has no rule of its own, so both URLs use the
        // HTTPS hosts.
        val unknown = ConnectionConfig("stg9", false, "t", null)
        assertEquals(listOf("https://app-api.example", "https://ee.example"), listOf(unknown.apiUrl, unknown.reportUrl))
        // The env dev points the API at a fixed local address over plain http.
        assertEquals("http://10.0.2.2:3000", ConnectionConfig("dev", false, "t", null).apiUrl)
        // With the second argument true, prod switches to plain http.
        assertEquals("http://app-api.example", ConnectionConfig("prod", true, "t", null).apiUrl)
        // A fifth argument replaces both hosts; the scheme stays https because the second argument
        // is false.
        val hosted = ConnectionConfig("prod", false, "t", null, "127.0.0.1:1")
        assertEquals(listOf("https://127.0.0.1:1", "https://127.0.0.1:1"), listOf(hosted.apiUrl, hosted.reportUrl))
    }

    private fun saved(store: TranslationStore) =
        ByteArrayOutputStream().also { out -> ObjectOutputStream(out).use { store.save(it) } }.toByteArray()

    /**
     * Reads bytes made by saved back into this store, with the expiry in hours.
     */
    private fun TranslationStore.load(bytes: ByteArray, hours: Long) =
        ObjectInputStream(ByteArrayInputStream(bytes)).use { load(it, hours) }

    @Test
    fun translationStoreMergesLoadedEntriesAndExpiresInWholeHours() {
        val loaded = TranslationStore().apply {
            addTextTranslation("Hello", "こんにちは", Lang.japanese)
            addTextTranslation("Help", "ヘルプ", Lang.japanese)
        }
        val store = TranslationStore().apply {
            addTextTranslation("Hello", "やあ", Lang.japanese)
            addTextTranslation("Off", "オフ", Lang.japanese)
        }
        // Loaded entries overwrite the same source (Hello becomes こんにちは), new ones are added
        // (Help), and entries only in the store stay (Off).
        store.load(saved(loaded), 24)
        assertEquals(mapOf("Hello" to "こんにちは", "Help" to "ヘルプ", "Off" to "オフ"), store.getTextTranslations(Lang.japanese))
        // A new, empty store already counts as expired.
        assertTrue(TranslationStore().isExpired(24))
        val fresh = TranslationStore()
        // With an expiry of 0 hours the saved data is already too old, so nothing is loaded.
        fresh.load(saved(loaded), 0)
        assertNull(fresh.getText(Lang.japanese, "Hello"))
        val now = Date()
        // Age is measured against the given time: 119 minutes later is within 2 hours, 121 minutes
        // is past them.
        assertFalse(store.isExpired(2, Date(now.time + 119 * 60 * 1000)))
        assertTrue(store.isExpired(2, Date(now.time + 121 * 60 * 1000)))
    }

    @Test
    fun safeTranslationStoreKeepsImagesOfAPageWithoutTexts() {
        val store = SafeTranslationStore()
        val image = ImageTranslation(Lang.english, Lang.japanese, "http://a/en.png", "http://a/ja.png")
        // The page has no texts at all, and its image must still be kept.
        store.set(PageData(emptySet(), setOf(image), Lang.english, setOf(Lang.japanese)))
        assertEquals("http://a/ja.png", store.get().getImageUrl(Lang.japanese, "http://a/en.png").toString())
    }

    /**
     * Records each upload and throws on every fetch, so a test fails if ReportSender calls
     * anything but uploadChanges.
     */
    private class RecordingSource : TranslationSource {
        val uploads = mutableListOf<Triple<Set<String>, Set<String>, String>>()
        override suspend fun fetchSettings(): ProjectSettings = throw UnsupportedOperationException()
        override suspend fun fetchTranslation(page: String): PageData = throw UnsupportedOperationException()
        override suspend fun fetchScreens(): ScreenList = throw UnsupportedOperationException()
        override suspend fun uploadChanges(texts: Set<String>, images: Set<String>, screen: String) {
            uploads.add(Triple(texts, images, screen))
        }
    }

    private fun wifi(connected: () -> Boolean) = object : NetworkMonitorable {
        override fun isWifiConnected() = connected()
    }

    @Test
    fun reportSenderSamplesByRatioAndWaitsForWifi() = runBlocking {
        val never = RecordingSource()
        // A ratio of 0.0 samples nothing, so even on Wi-Fi no upload happens.
        ReportSender(never, wifi { true }, ReportingConfig(true, 0.0)).apply { addValues(setOf("Hello"), emptySet(), "S") }.sendReports()
        assertTrue(never.uploads.isEmpty())

        var wifi = false
        val source = RecordingSource()
        val sender = ReportSender(source, wifi { wifi }, ReportingConfig(true, 1.0))
        sender.addValues(setOf("Hello"), setOf("http://a/en.png"), "S")
        // Without Wi-Fi nothing is sent, yet the values stay queued: the next call with Wi-Fi
        // sends them as one upload of texts, images and screen.
        sender.sendReports()
        assertTrue(source.uploads.isEmpty())
        wifi = true
        sender.sendReports()
        assertEquals(listOf(Triple(setOf("Hello"), setOf("http://a/en.png"), "S")), source.uploads)
    }

    @Test
    fun reportBufferDrainsOnlyWhatIsNew() {
        val buffer = ReportBuffer()
        // An empty buffer drains to null, not to an empty map.
        assertNull(buffer.drain())
        buffer.addTextValues(setOf("Hello"), "S")
        val screen = buffer.drain()!!["S"]!!
        // Draining again at once gives null: drained values are not new.
        assertNull(buffer.drain())
        assertEquals(Pair(hashSetOf("Hello"), hashSetOf<String>()), screen.takeSnapshot())
        buffer.addTextValues(setOf("Hello"), "S")
        // A text already drained is not new either, so there is still nothing to drain.
        assertNull(buffer.drain())
        buffer.addImageValues(setOf("http://a/en.png"), "S")
        // A new image makes the screen new again, and its snapshot holds both the earlier text and
        // the image.
        assertEquals(Pair(hashSetOf("Hello"), hashSetOf("http://a/en.png")), buffer.drain()!!["S"]!!.takeSnapshot())
    }

    @Test
    fun normalizeCollapsesWhitespaceAndTrims() {
        assertEquals("a b", "  a \n\t b  ".normalize())
        // U+3000 at the start and U+00A0 at the end are trimmed, but the inner U+00A0 is outside
        // the collapse set and stays.
        assertEquals("a\u00A0b", "\u3000a\u00A0b\u00A0".normalize())
    }

    @Test
    fun localeLangPicksTheChineseScript() {
        try {
            // The default locale is process-wide, so finally restores it for the other tests.
            Locale.setDefault(Locale.TAIWAN)
            assertEquals(Lang.traditionalChinese, Lang.localeLang())
            Locale.setDefault(Locale.CHINA)
            assertEquals(Lang.simplifiedChinese, Lang.localeLang())
            Locale.setDefault(Locale("xx"))
            assertNull(Lang.localeLang())
        } finally {
            Locale.setDefault(Locale.US)
        }
    }

    @Test
    fun viewTranslatorRemembersTheSourceUntilTheAppChangesIt() {
        val context = RuntimeEnvironment.getApplication()
        val translator = ViewTranslator {}
        val ja = mapOf("Hello" to "こんにちは", "Bye" to "さようなら", "Your name" to "お名前")
        val text = TextView(context).apply { text = "Hello" }
        translator.translateView(Lang.japanese, text, ja, emptyMap())
        // A second pass does not translate the Japanese text again; the source Hello is
        // remembered.
        translator.translateView(Lang.japanese, text, ja, emptyMap())
        assertEquals("こんにちは", text.text.toString())
        text.text = "Bye"
        // The app set new text, so Bye becomes the remembered source.
        translator.translateView(Lang.japanese, text, ja, emptyMap())
        assertEquals("さようなら", text.text.toString())
        // English with an empty map restores the remembered source Bye.
        translator.translateView(Lang.english, text, emptyMap(), emptyMap())
        assertEquals("Bye", text.text.toString())
        val edit = EditText(context).apply { setText("Hello"); hint = "Your name" }
        translator.translateView(Lang.japanese, edit, ja, emptyMap())
        // The EditText keeps its typed text and only the hint is translated.
        assertEquals(listOf("Hello", "お名前"), listOf(edit.text.toString(), edit.hint.toString()))
    }

    @Test
    fun apiClientClassifiesFailures() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val (status, body) = when {
                exchange.requestURI.path.contains("/invalid/") -> 406 to "{}"
                exchange.requestURI.path.contains("/broken/") -> 200 to "not json"
                else -> 500 to "{}"
            }
            // The length is counted in characters; these bodies are ASCII, so it equals the byte
            // count.
            exchange.sendResponseHeaders(status, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        try {
            val host = "127.0.0.1:${server.address.port}"
            fun failure(token: String) = assertThrows(ApiClient.ApiException::class.java) {
                runBlocking { ApiClient(ConnectionConfig("dev", false, token, null, host)).fetchTranslation("S") }
            }.type
            // 406 maps to INVALID_PARAM, a 200 with a non-JSON body to PARSE_FAIL, and 500 to
            // NETWORK.
            assertEquals(FailureType.INVALID_PARAM, failure("invalid"))
            assertEquals(FailureType.PARSE_FAIL, failure("broken"))
            assertEquals(FailureType.NETWORK, failure("down"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun fileCacheWithoutAFileCallsNothing() {
        val cache = FileCache(Files.createTempDirectory("cache").toFile())
        var called = false
        // No file under this key, so the block is never called and delete does not throw.
        cache.restore("missing") { called = true }
        cache.delete("missing")
        assertFalse(called)
        cache.store("present") { it.writeObject("value") }
        // The value written through store is read back from restore's stream.
        cache.restore("present") { called = it.readObject() == "value" }
        assertTrue(called)
    }
}
