/*
 * Holds one posId's parsed strategy. Every field but adPosId has a default, so a strategy built
 * from the posId alone lists no channels and leaves each limit at the zero its note marks as off
 * or unlimited.
 */
package com.ixtavio.overseas.ad.strategy.api.response

/**
 * The strategy of one posId: the channels to request and the rules loads follow.
 */
data class PosIdInfoData(
    val adPosId: String?,
    val channelPosInfoDataList: List<ChannelPosInfoData> = emptyList(),
    val preRequestWhenLoadAd: Boolean = false,
    val mediaPreRequest: MediaPreRequest = MediaPreRequest.ENABLE,
    /** The load timeout in ms the strategy sets; 0 leaves it to the app. */
    val realRequestTimeout: Long = 0,
    /** Non-zero shows the template ad's install button. */
    val isShowInstallButton: Int = 0,
    /** 0 hides the template ad's corner mark. */
    val isShowCornerMark: Long = 0,
    /** ms after the app's first start during which no ad is requested; 0 off. */
    val userProtectionTime: Long = 0,
    /** Exposures allowed per day; 0 unlimited. */
    val maxExpCntPerDay: Int = 0,
    /** ms that must pass after an exposure before the next request; 0 off. */
    val minExpInterval: Long = 0,
) {
    /**
     * AdStrategyLoader sets ENABLE when the server's mediaPreRequest flag is true or absent, and
     * DISABLE only when it is false.
     */
    enum class MediaPreRequest {
        ENABLE,
        DISABLE
    }
}
