/*
 * Immutable once built. The Builder collects the channel, the region rule, the type and the
 * advertiser's erid and URL, with defaults of 0, false, 0 and nulls, and ADLogoTvHelper reads
 * them.
 */
package com.ixtavio.overseas.ad.api.utils

/**
 * What the ad logo shows: the advertiser's erid and info page (type 1 banner, 2 icon).
 */
class ADLogoParams private constructor(
    val channel: Int,
    val onlyShowInRussia: Boolean,
    val type: Int,
    val erId: String?,
    val url: String?,
) {
    class Builder {
        private var channel = 0
        private var onlyShowInRussia = false
        private var type = 0
        private var erId: String? = null
        private var url: String? = null

        fun setChannel(channel: Int) = apply { this.channel = channel }

        fun setOnlyShowInRussia(onlyShowInRussia: Boolean) = apply { this.onlyShowInRussia = onlyShowInRussia }

        fun setType(type: Int) = apply { this.type = type }

        fun setErId(erId: String?) = apply { this.erId = erId }

        fun setUrl(url: String?) = apply { this.url = url }

        /**
         * Nothing is checked here; a missing erId makes ADLogoTvHelper fall back to the plain
         * text.
         */
        fun build() = ADLogoParams(channel, onlyShowInRussia, type, erId, url)
    }
}
