/*
 * Each area maps to a fixed integer, from 0 for unknown through 5 for blank.
 */
package com.heytap.ad.show.gateway.overseas

/** The part of an ad's view a click landed on. */
enum class ActionArea(val value: Int) {
    ACTION_AREA_UNKNOWN(0),
    ACTION_AREA_MEDIA(1),
    ACTION_AREA_TITLE(2),
    ACTION_AREA_ICON(3),
    ACTION_AREA_CTA(4),
    ACTION_AREA_BLANK(5)
}
