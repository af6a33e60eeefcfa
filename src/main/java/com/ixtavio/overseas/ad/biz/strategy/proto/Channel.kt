/*
 * Maps a strategy's integer channel code to a Channel. fromValue returns null for any code other
 * than 5 instead of throwing.
 */
package com.ixtavio.overseas.ad.biz.strategy.proto

/** The channels ads come from. */
enum class Channel(val value: Int) {
    ADSERVER(5);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): Channel? = entries.firstOrNull { it.value == value }
    }
}
