/*
 * Maps the integer position-type and style codes of a placement to enums. PosType codes run from 1
 * to 6 and PosStyle codes from 0 to 4. Each fromValue scans the entries and returns null for an
 * unknown code, so callers must handle null.
 */
package com.ixtavio.overseas.ad.biz.strategy.proto

/**
 * A channel's placement kinds: the position type and, inside it, the display style.
 */
object ChannelPlacement {
    enum class PosType(val value: Int) {
        NATIVE(1),
        BANNER(2),
        INTERSTITIAL(3),
        APP_OPEN(4),
        REWARDED(5),
        FLOATER(6);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): PosType? = entries.firstOrNull { it.value == value }
        }
    }

    enum class PosStyle(val value: Int) {
        DEFAULT(0),
        BANNER(1),
        ICON(2),
        RANKINGS(3),
        RAW_DATA(4);

        companion object {
            @JvmStatic
            fun fromValue(value: Int): PosStyle? = entries.firstOrNull { it.value == value }
        }
    }
}
