/*
 * Thin wrappers over android.util.Log. The general methods share one tag, while the verbose
 * helpers for source changes, cache, screen fetches, translations and reports use separate tags,
 * so each stream can be filtered on its own in logcat.
 */
package io.selmelor.wovnkt

import android.util.Log

object Logger {
    private const val TAG = "WOVN"

    /**
     * Only the prefix and the exception's toString are logged, so no stack trace is written.
     */
    fun exception(e: Exception, prefix: String) {
        Log.e(TAG, "$prefix $e")
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun verbose(message: String) {
        Log.v(TAG, message)
    }

    fun verboseChangeSource(message: String) {
        Log.v("WOVN-change-source", message)
    }

    fun verboseCache(message: String) {
        Log.v("WOVN-cache", message)
    }

    fun verboseGettingScreen(screen: String) {
        Log.v("WOVN-update", "get page info $screen")
    }

    fun verboseChangeLang(from: String, to: String) {
        Log.v("WOVN-translated", "change lang $from  ->  $to")
    }

    fun verboseTranslate(id: Int, src: String, message: String) {
        Log.v("WOVN-translated", "id($id) $src  ->  $message")
    }

    fun verboseNoTranslate(id: Int, src: String) {
        Log.v("WOVN-no-translation", "id($id) $src")
    }

    /**
     * The tag embeds kind, e.g. "text" gives "WOVN-reported-text", and the messages are joined
     * with tabs on one line.
     */
    fun verboseReport(screen: String, kind: String, messages: Set<String>) {
        Log.v("WOVN-reported-$kind", "screen($screen) ${messages.joinToString("\t")}")
    }
}
