/*
 * Collects the "screens" array of a JSON object as strings; a missing key leaves the list empty.
 */
package io.selmelor.wovnkt.api

import org.json.JSONObject

class ScreenList(json: JSONObject) {
    constructor(jsonString: String): this(JSONObject(jsonString)) {}

    val screens = ArrayList<String>()

    init {
        if (json.has("screens")) {
            val jsonScreenList = json.getJSONArray("screens")
            for (i in 0 until jsonScreenList.length()) {
                // toString turns non-string elements into their text, e.g. 3 becomes "3".
                screens.add(jsonScreenList.get(i).toString())
            }
        }
    }
}
