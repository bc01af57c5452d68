/*
 * Fetches project settings, page translations and screen lists from the API host and uploads
 * untranslated text and image keys to the report host. Each fetch builds a URL from
 * ConnectionConfig and the token, reads the body with get and parses it into a model.
 * uploadChanges serializes ElementInfo entries to JSON and sends them with post. get and post set
 * the same headers and, on KitKat and older, install TlsSocketFactory for HTTPS. The suspend
 * methods perform blocking I/O on the caller's thread. Failures become ApiException with a
 * FailureType, mostly after an ErrorReport call; uploadChanges only logs.
 */
package io.selmelor.wovnkt.api

import android.os.Build
import io.selmelor.wovnkt.ErrorReport
import io.selmelor.wovnkt.ErrorType
import io.selmelor.wovnkt.Logger
import io.selmelor.wovnkt.Wovn
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.json.JSONException

/**
 * This class handles network API request to the server.
 * Publicly, implements 4 requests
 * 1. fetching translation
 * 2. fetching language code
 * 3. fetching project setting
 * 4. transmitting user sentence to the server
 */
internal class ApiClient(private val config: ConnectionConfig) : TranslationSource {
    /**
     * type defaults to UNKNOWN, which fetchTranslation uses for unexpected exceptions.
     */
    class ApiException(e: Exception, val type: FailureType = FailureType.UNKNOWN) : Exception(e) {
        enum class FailureType {
            UNKNOWN,
            NETWORK,
            INVALID_PARAM,
            PARSE_FAIL,
        }
    }

    /**
     * Builds query string connected with '&'
     */
    private fun buildQuery(params: Map<String, String>): String {
        // Pairs follow the map's iteration order, and mapOf keeps insertion order. {"app_type" to
        // "Android", "screen" to "Top Page"} gives "app_type=Android&screen=Top+Page". An empty
        // map gives "", so the URL ends in a bare "?".
        val encoded = params.keys.map { k ->
            val encK = URLEncoder.encode(k, "UTF-8")
            // Never null here, because k comes from the map's own keys.
            val encVal = URLEncoder.encode(params[k], "UTF-8")
            "$encK=$encVal"
        }
        return encoded.joinToString("&")
    }

    /**
     * Does HTTP GET request.
     * Adds header information and sets a socket factory for TLS 1.1 downward compatibility.
     */
    private fun get(url: String, params: Map<String, String>): String {
        val qs = buildQuery(params)
        // Built outside the try, so a MalformedURLException is not turned into a NETWORK failure
        // here.
        val requestUrl = URL("$url?$qs")

        // Lines are concatenated without their terminators. The JSON parsers receive one string.
        var output = ""

        val conn = requestUrl.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("X-WOVN-SDK-Ver", Wovn.SDK_VERSION)
        conn.setRequestProperty("X-OS-Ver", Build.VERSION.RELEASE)
        conn.setRequestProperty("X-Device-Name", Build.MODEL)
        // The Authorization header is sent only when the auth property was set.
        if (config.auth !== null) {
            conn.setRequestProperty("Authorization", config.auth)
        }

        // For TLS 1.1 downward compatibility
        // --------------------------------------
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && conn is HttpsURLConnection) {
            conn.sslSocketFactory = TlsSocketFactory()
        }
        // --------------------------------------
        try {
            // HttpURLConnection throws IOException here for HTTP error statuses as well as for
            // connection failures.
            conn.inputStream.bufferedReader().use {
                it.forEachLine { line -> output += line }
            }
        } catch (e: IOException) {
            // A 406 reply maps to INVALID_PARAM. Every other failure, including other error
            // statuses, maps to NETWORK.
            if (conn.responseCode == HttpURLConnection.HTTP_NOT_ACCEPTABLE) {
                ErrorReport.warn(conn, ErrorType.INVALID, "invalid param for $url", params, e.message)
                throw ApiException(e, ApiException.FailureType.INVALID_PARAM)
            }
            ErrorReport.warn(conn, ErrorType.NETWORK, "network connection failed for $url", params, e.message)
            throw ApiException(e, ApiException.FailureType.NETWORK)
        }
        return output
    }

    /**
     *  Do POST request to transfer user sentence to the server.
     */
    private fun post(url: String, query: Map<String, String>, body: Map<String, String>): String {
        val qs = buildQuery(query)
        // The body is form-encoded the same way as the query string.
        val postData = buildQuery(body)

        val requestUrl = URL("$url?$qs")

        var output = ""

        val conn = requestUrl.openConnection() as HttpURLConnection

        // Required before outputStream can be used to send a request body.
        conn.doOutput = true
        conn.requestMethod = "POST"
        conn.setRequestProperty("X-WOVN-SDK-Ver", Wovn.SDK_VERSION)
        conn.setRequestProperty("X-OS-Ver", Build.VERSION.RELEASE)
        conn.setRequestProperty("X-Device-Name", Build.MODEL)
        if (config.auth !== null) {
            conn.setRequestProperty("Authorization", config.auth)
        }

        // For TLS 1.1 downward compatibility
        // --------------------------------------
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT && conn is HttpsURLConnection) {
            conn.sslSocketFactory = TlsSocketFactory()
        }
        // --------------------------------------
        OutputStreamWriter(conn.outputStream, Charsets.UTF_8).also {
            it.write(postData)
            it.flush()
        }
        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE).use {
            it.forEachLine { line -> output += line }
        }
        return output
    }

    override suspend fun fetchSettings(): ProjectSettings {
        try {
            var baseUrl = config.apiUrl
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }
            val response = get("${baseUrl}app/domain/options/${config.token}", mapOf("v" to "kotlin0"))
            // A JSONException from ProjectSettings becomes PARSE_FAIL. An ApiException from get
            // passes through unchanged.
            return ProjectSettings(response)
        } catch (e: JSONException) {
            ErrorReport.error(this, ErrorType.PARSE, "project_data_parse_fail", emptyMap(), e.message)
            throw ApiException(e, ApiException.FailureType.PARSE_FAIL)
        }
    }

    override suspend fun fetchTranslation(page: String): PageData {
        return try {
            var baseUrl = config.apiUrl
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }

            val response = get(
                "${baseUrl}js_data/json/1/${config.token}/",
                mapOf("version" to "kotlin0", "app_type" to "Android", "screen" to page),
            )
            // Raw JSON errors and structural errors are reported under different keys but both
            // become PARSE_FAIL.
            PageDataParser().parsePageData(RawPageData(response))
        } catch (e: JSONException) {
            ErrorReport.error(this, ErrorType.PARSE, "page_data_json_parse_fail", mapOf("screen" to page), e.message)
            throw ApiException(e, ApiException.FailureType.PARSE_FAIL)
        } catch (e: PageDataParser.PageDataParseException) {
            ErrorReport.error(this, ErrorType.PARSE, "page_data_response_parse_fail", mapOf("screen" to page), e.message)
            throw ApiException(e, ApiException.FailureType.PARSE_FAIL)
        } catch (e: ApiException) {
            // rethrow
            throw e
        } catch (e: Exception) {
            // The ApiException catch above keeps get's NETWORK or INVALID_PARAM type from being
            // rewrapped as UNKNOWN here. A malformed URL from get lands here.
            ErrorReport.error(this, ErrorType.UNKNOWN, "unknown", mapOf("screen" to page), e.message)
            throw ApiException(e)
        }
    }

    override suspend fun fetchScreens(): ScreenList {
        try {
            var baseUrl = config.apiUrl
            if (!baseUrl.endsWith("/")) {
                baseUrl += "/"
            }
            // Unlike the other fetches, a parse failure here is not sent to ErrorReport.
            val response = get("${baseUrl}app/screens/${config.token}/", mapOf("app_type" to "Android"))
            return ScreenList(response)
        } catch (e: JSONException) {
            throw ApiException(e, ApiException.FailureType.PARSE_FAIL)
        }
    }

    override suspend fun uploadChanges(texts: Set<String>, images: Set<String>, screen: String) {
        try {
            // Texts and images differ only in their path: "/android" versus "/android/img".
            val elems =
                texts.map { ElementInfo(it, "/android", complex = false, unified = false, isThirdParty = false, exists = true) } +
                    images.map { ElementInfo(it, "/android/img", complex = false, unified = false, isThirdParty = false, exists = true) }
            val data = NoRecordValues(elems).toJsonString()

            // the separator is chosen by the report URL's ending
            val sep = if (config.reportUrl.endsWith("/")) "" else "/"
            post(
                "${config.reportUrl}$sep" + "report_values/${config.token}/",
                mapOf("app_type" to "Android", "screen" to screen),
                mapOf("no_record_vals" to data),
            )
        } catch (e: Exception) {
            // Log only, don't throw.
            Logger.error("Content for translation could not be transmitted to wovn: #${e.message}")
        }
    }
}
