/*
 * Parses the raw page JSON into plain string maps and lists for PageDataParser. The text_vals and
 * img_vals objects share one nested shape read by parseValueMap, while language and
 * published_langs stay raw codes. Missing any of these four keys makes construction throw
 * JSONException.
 */
package io.selmelor.wovnkt.api

import org.json.JSONObject

class RawPageData(json: JSONObject) {
    /**
     * Expects {source: {langCode: [{"data": ...}, ...]}} and mirrors it as maps of DataItem lists;
     * HashMap keeps no JSON key order.
     */
    private fun parseValueMap(obj: JSONObject): Map<String, Map<String, List<DataItem>>> {
        return HashMap<String, Map<String, List<DataItem>>>().apply {
            for (key in obj.keys()) {
                set(
                    key,
                    HashMap<String, List<DataItem>>().apply {
                        for (key2 in obj.getJSONObject(key).keys()) {
                            set(
                                key2,
                                obj.getJSONObject(key).getJSONArray(key2).let { dataArray ->
                                    dataArray.length().let { len ->
                                        ArrayList<DataItem>(len).also { list ->
                                            (0 until len).forEach { i ->
                                                list.add(DataItem(dataArray.getJSONObject(i)))
                                            }
                                        }
                                    }
                                }
                            )
                        }
                    }
                )
            }
        }
    }

    constructor(jsonString: String): this(JSONObject(jsonString)) {}

    val textVals: Map<String, Map<String, List<DataItem>>> = parseValueMap(json.getJSONObject("text_vals"))
    val imgVals: Map<String, Map<String, List<DataItem>>> = parseValueMap(json.getJSONObject("img_vals"))
    val language: String = json.getString("language")
    /**
     * Reads each array element as a string, keeping order and duplicates.
     */
    val publishedLangs: List<String> = json.getJSONArray("published_langs").let {
        it.length().let { len -> (0 until len).map { i -> it.getString(i) } }
    }
}
