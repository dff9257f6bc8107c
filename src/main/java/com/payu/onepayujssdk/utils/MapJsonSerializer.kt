package com.payu.onepayujssdk.utils

import org.json.JSONObject

object MapJsonSerializer {
    /**
     * Builds the JSON text by hand; an empty map gives "{}".
     */
    fun toJson(params: HashMap<String, Any>): String {
        val sb = StringBuilder("{")
        for (entry in params) {
            val key = entry.key
            val value = entry.value
            sb.append("${JSONObject.quote(key)}:")
            if (value is String) {
                // Only String values are quoted and escaped; numbers, booleans and other types are
                // written with toString().
                sb.append(JSONObject.quote(value))
            } else {
                sb.append(value.toString())
            }
            // Skips the separator after the final entry, found by comparing each entry with the
            // map's last entry.
            if (params.entries.last() != entry) {
                sb.append(", ")
            }
        }
        sb.append("}")
        return sb.toString()
    }
}
