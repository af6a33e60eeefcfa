/*
 * Maps stored int codes to ad sources. fromValue returns null for any code other than 0 or 1, for
 * example 2.
 */
package com.ixtavio.overseas.ad.strategy.api.response

/** Where an ad in the pool came from. */
enum class AdObtainType(val value: Int) {
    AD_OBTAIN_TYPE_NET(0),
    AD_OBTAIN_TYPE_DISK(1);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): AdObtainType? = entries.firstOrNull { it.value == value }
    }
}
