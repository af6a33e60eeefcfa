/*
 * Maps an ad's typeCode text to a click target. Matching is exact, so "01", "" or null gives no
 * value.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

/** What a click on an ad opens, by the ad's typeCode. */
enum class TypeCode(val value: String) {
    TARGET_URL("1"),
    APP("2"),
    DEEPLINK("3"),
    ONE_LINK("10");

    companion object {
        /** Null for an unknown typeCode. */
        @JvmStatic
        fun fromValue(value: String?): TypeCode? = values().firstOrNull { it.value == value }
    }
}
