/*
 * Copies one JSON object's top-level entries into a new map.
 */
package com.ixtavio.ad.overseas.base.utils

import org.json.JSONObject

object AdCmnUtils {
    /**
     * Top-level entries as strings; a JSON null gives a null value.
     */
    @JvmStatic
    fun jsonObject2Map(jsonObject: JSONObject): Map<String, String?> {
        val map = HashMap<String, String?>()
        for (key in jsonObject.keys()) {
            // Nested objects and arrays become their JSON text, and 5 becomes "5". isNull is
            // checked first, so a JSON null stays null rather than becoming the text null.
            map[key] = if (jsonObject.isNull(key)) null else jsonObject.get(key).toString()
        }
        return map
    }
}
