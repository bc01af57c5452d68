/*
 * Joins each ElementInfo's JSON text into one array string in list order; an empty list yields
 * "[]".
 */
package io.selmelor.wovnkt.api

class NoRecordValues (private val noRecordVals: List<ElementInfo>) {
    fun toJsonString(): String {
        val jsonQueue = mutableListOf<String>()
        for (elementInfo in noRecordVals) {
            jsonQueue.add(elementInfo.toJson())
        }
        return "[" + jsonQueue.joinToString(", ") + "]"
    }
}
