/*
 * Stand-in for the translation API, which can't be reached here: a small HTTP server, started in
 * the caller's process on 127.0.0.1 at the port it gives, serving what ApiClient calls from a JSON
 * data file (stubs/data.json) that is read again on each request. Report uploads are recorded, by
 * screen, for the caller to read.
 */
package io.selmelor.wovnkt.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubTranslationServer(private val dataFile: File, port: Int) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Screen -> the source values that report uploads sent for it. */
    val reported: MutableMap<String, MutableList<String>> = ConcurrentHashMap()

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val data = JSONObject(dataFile.readText())
        val path = exchange.requestURI.path
        val parts = path.trim('/').split('/')
        val query = form(exchange.requestURI.rawQuery)
        val token = when {
            path.startsWith("/app/domain/options/") -> parts[3]
            path.startsWith("/js_data/json/1/") -> parts[3]
            path.startsWith("/app/screens/") -> parts[2]
            path.startsWith("/report_values/") -> parts[1]
            else -> null
        }
        val images = data.getJSONObject("images")
        when {
            token == null && images.has(path) ->
                send(exchange, 200, File(dataFile.parentFile, images.getString(path)).readBytes(),
                    "application/octet-stream")
            token == null || token != data.getString("token") -> send(exchange, 404, "{}")
            parts[0] == "app" && parts[1] == "domain" -> send(exchange, 200, data.getJSONObject("settings").toString())
            parts[0] == "js_data" -> {
                val screen = query["screen"] ?: return send(exchange, 406, "{}")
                val page = data.getJSONObject("screens").optJSONObject(screen)
                send(exchange, 200, JSONObject()
                    .put("language", data.getString("language"))
                    .put("published_langs", data.getJSONArray("published_langs"))
                    .put("text_vals", page?.optJSONObject("text_vals") ?: JSONObject())
                    .put("img_vals", page?.optJSONObject("img_vals") ?: JSONObject())
                    .toString())
            }
            parts[0] == "app" -> send(exchange, 200,
                JSONObject().put("screens", JSONArray(data.getJSONObject("screens").keys().asSequence().toList())).toString())
            else -> {
                val screen = query["screen"] ?: return send(exchange, 406, "{}")
                val values = JSONArray(form(exchange.requestBody.readBytes().decodeToString())["no_record_vals"])
                val list = reported.getOrPut(screen) { CopyOnWriteArrayList() }
                for (i in 0 until values.length()) list.add(values.getJSONObject(i).getString("src"))
                send(exchange, 200, "{}")
            }
        }
    }

    private fun form(text: String?): Map<String, String> =
        text.orEmpty().split('&').filter { it.contains('=') }.associate {
            val (key, value) = it.split('=', limit = 2)
            URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun send(exchange: HttpExchange, status: Int, body: String) =
        send(exchange, status, body.toByteArray(), "application/json")

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }
}
