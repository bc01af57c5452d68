/*
 * Describes one page element by source, xpath and four flags, and renders it as JSON object text
 * that NoRecordValues joins into an array.
 */
package io.selmelor.wovnkt.api

import org.json.JSONObject

class ElementInfo (private val src: String,
                   private val xpath: String,
                   private val complex: Boolean,
                   private val unified: Boolean,
                   private val isThirdParty: Boolean,
                   private val exists: Boolean) {

    /**
     * Builds the text by hand: strings pass through JSONObject.quote for escaping and booleans
     * print bare, e.g. {"src":"a.png", "xpath":"/p", "complex":false, ...}.
     */
    fun toJson(): String {
        var json = "{"
        json += "\"src\":${JSONObject.quote(src)}, "
        json += "\"xpath\":${JSONObject.quote(xpath)}, "
        json += "\"complex\":$complex, "
        json += "\"unified\":$unified, "
        json += "\"is_third_party\":$isThirdParty, "
        json += "\"exists\":$exists"
        json += "}"
        return json
    }
}
