/*
 * String helpers: JSON parsing and checks, an https prefix test, and joining and splitting lists
 * on a literal "|" divider.
 */
package com.ixtavio.ad.overseas.base.utils

import android.text.TextUtils
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Returns null for an empty string and for text that does not parse as a JSON object, logging only
 * the parse failure.
 */
fun String.toMap(): Map<String, String?>? {
    if (!TextUtils.isEmpty(this)) {
        try {
            val jsonObject = JSONObject(this)
            return AdCmnUtils.jsonObject2Map(jsonObject)
        } catch (e: JSONException) {
            CmnLogUtils.w("CommonUtils", "", e)
            return null
        }
    }
    return null
}

fun String.isHttps(): Boolean {
    if (!TextUtils.isEmpty(this)) {
        return lowercase(Locale.getDefault()).startsWith("https")
    }
    return false
}

fun String.isJson(): Boolean {
    return try {
        JSONObject(this)
        true
    } catch (e: java.lang.Exception) {
        false
    }
}

/**
 * Null or empty gives "", one element is returned as is, and ["a", "b", "c"] gives "a|b|c".
 */
fun List<String>?.mergeListToStrByDivider(): String {
    return if (this.isNullOrEmpty()) {
        ""
    } else {
        if (this.size == 1) {
            this[0] ?: ""
        } else {
            val sb = java.lang.StringBuilder()
            for ((index, s) in this.withIndex()) {
                if (index == 0) {
                    sb.append(s)
                } else {
                    sb.append("|").append(s)
                }
            }
            sb.toString()
        }
    }
}

fun String?.splitStringToListByDivider(): List<String> {
    return if (this.isNullOrEmpty()) {
        emptyList()
    } else {
        // Splits on the literal "|", so "a||b" gives ["a", "", "b"].
        split("|")
    }
}
