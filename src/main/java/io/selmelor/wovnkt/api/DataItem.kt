/*
 * Keeps the required "data" string from one JSON object.
 */
package io.selmelor.wovnkt.api

import org.json.JSONObject

class DataItem(json: JSONObject) {
    val data: String = json.getString("data")
}
