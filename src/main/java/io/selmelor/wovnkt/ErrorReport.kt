/*
 * Sends warning, error and fatal reports as a JSON body in one HTTPS POST. setup must run first to
 * store a token and environment; until then, or whenever the environment is not the production
 * one, every report is dropped silently. warn, error and fatal differ only in the alert level they
 * pass to sendReport, which builds the body from device, SDK and caller details and swallows any
 * failure.
 */
package io.selmelor.wovnkt

import io.selmelor.wovnkt.api.Environment
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import kotlin.text.Charsets

object ErrorReport {
    /**
     * Stays null until setup runs, and sendReport returns early while it is null.
     */
    var token: String? = null
    var env: String? = null

    private fun sendReport(level: ErrorLevel, className: String, type: ErrorType, reason: String, param: Map<String, String>, msg: String?) {
        try {
            // Both guards return before any connection opens, so nothing reaches the network
            // before setup or outside production.
            if (this.token == null) {
                return
            }
            if (this.env != Environment.PRODUCTION.env) {
                return
            }

            val url = URL("https://report.translator.example")
            val urlConnection: HttpURLConnection = url.openConnection() as HttpURLConnection
            urlConnection.doOutput = true
            urlConnection.requestMethod = "POST"
            urlConnection.setRequestProperty("User-Agent", "Translator.example/${Wovn.SDK_VERSION}")
            val targetPairs = mutableListOf<String>()
            targetPairs.add(jsonPair("token", token.toString()))
            targetPairs.add(jsonPair("OS-Type", "Android"))
            targetPairs.add(jsonPair("WOVN-SDK-Ver", Wovn.SDK_VERSION))
            targetPairs.add(jsonPair("OS-Ver", android.os.Build.VERSION.RELEASE))
            targetPairs.add(jsonPair("Device-Name", android.os.Build.MODEL))
            targetPairs.add(jsonPair("Class-Name", className))
            targetPairs.add(jsonPair("Alert-Level", level.toString()))
            targetPairs.add(jsonPair("type", type.toString()))
            targetPairs.add(jsonPair("reason", reason))
            targetPairs.add(jsonPair("param", param.toString()))
            targetPairs.add(jsonPair("message", msg.orEmpty()))
            val time = System.currentTimeMillis().toString()
            // Dropping the last three digits of the millisecond clock yields whole seconds, e.g.
            // "12345678" becomes "12345".
            targetPairs.add(jsonPair("timestamp", time.substring(0, time.length-3)))

            // Use a custom socket factory on API 19 and below
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT && urlConnection is HttpsURLConnection) {
                // This is set before the output stream below is opened, because opening that
                // stream starts the connection.
                urlConnection.sslSocketFactory = io.selmelor.wovnkt.api.TlsSocketFactory()
            }

            val out = OutputStreamWriter(urlConnection.outputStream, Charsets.UTF_8)
            // The pairs form one flat JSON object, and param is sent as its Map toString text
            // rather than as a nested object.
            out.write("{${targetPairs.joinToString(", ")}}")
            out.flush()
            // Opening the response stream makes the request complete, and the body is discarded.
            BufferedReader(InputStreamReader(urlConnection.inputStream, Charsets.UTF_8)).use {  }
        } catch (e : Exception) {
            // Every failure ends here, so warn, error and fatal never throw into their callers.
            Logger.error("failed to report exception")
        }
    }

    private fun jsonPair(key: String, value: String): String {
        // Only the value is URL-encoded, so quotes and non-ASCII characters arrive as percent
        // escapes; the key is inserted raw.
        return "\"" + key + "\":\"" + URLEncoder.encode(value, "UTF-8") + "\""
    }

    fun setup(token: String, env: String) {
        this.token = token
        this.env = env
    }

    fun warn(obj: Any, type: ErrorType, reason: String, param: Map<String, String>, msg: String?) {
        sendReport(ErrorLevel.WARNING, obj.javaClass.name, type, reason, param, msg)
    }

    fun error(obj: Any, type: ErrorType, reason: String, param: Map<String, String>, msg: String?) {
        sendReport(ErrorLevel.ERROR, obj.javaClass.name, type, reason, param, msg)
    }

    fun fatal(obj: Any, type: ErrorType, reason: String, param: Map<String, String>, msg: String?) {
        sendReport(ErrorLevel.FATAL, obj.javaClass.name, type, reason, param, msg)
    }
}
