/*
 * Reads project settings from JSON, falling back to a fixed default for each missing key. The four
 * var settings can later be saved to and reloaded from an object stream as one JSON string, while
 * the val settings come only from the constructor's JSON.
 */
package io.selmelor.wovnkt.api

import java.io.ObjectInputStream
import java.io.ObjectOutputStream

import org.json.JSONObject

class ProjectSettings(json: JSONObject) {
    constructor(jsonString: String): this(JSONObject(jsonString)) {}

    val isDynamicValues = if (json.has("dynamic_values")) json.getBoolean("dynamic_values") else true

    /**
     * Null, not a number, when the key is absent.
     */
    val reportLotRatio = if (json.has("report_lot_ratio")) json.getDouble("report_lot_ratio") else null

    val pageRefreshInterval: Long = if (json.has("page_refresh_interval")) json.getLong("page_refresh_interval") else 1800L

    val reportInterval: Long = if (json.has("report_interval")) json.getLong("report_interval") else 300L

    // Settings that are saved and restored by writeSettings/readSettings
    var isAppLocalization = if (json.has("app_localization")) json.getBoolean("app_localization") else false

    var isOfflineMode = if (json.has("offline_mode")) json.getBoolean("offline_mode") else false

    var cacheExpire: Long = if (json.has("cache_expire")) json.getLong("cache_expire") else 24L

    var offlineCacheExpire: Long = if (json.has("offline_cache_expire")) json.getLong("offline_cache_expire") else 720L

    /**
     * Writes a single String object, so readSettings must read from the matching position in the
     * same stream sequence.
     */
    fun writeSettings(out: ObjectOutputStream) {
        val settings = JSONObject()
        settings.put("app_localization", isAppLocalization)
        settings.put("offline_mode", isOfflineMode)
        settings.put("cache_expire", cacheExpire)
        settings.put("offline_cache_expire", offlineCacheExpire)
        out.writeObject(settings.toString())
    }

    fun readSettings(input: ObjectInputStream){
        // Throws ClassCastException if the next object in the stream is not a String.
        val json = JSONObject(input.readObject() as String)
        // A key missing from the stored JSON resets the setting to its default rather than keeping
        // the current value.
        isAppLocalization = if (json.has("app_localization")) json.getBoolean("app_localization") else false
        isOfflineMode = if (json.has("offline_mode")) json.getBoolean("offline_mode") else false
        cacheExpire = if (json.has("cache_expire")) json.getLong("cache_expire") else 24L
        offlineCacheExpire = if (json.has("offline_cache_expire")) json.getLong("offline_cache_expire") else 720L
    }
}
