package com.ixtavio.overseas.ad.strategy.api.response

/** One channel placement of a posId's strategy. */
data class ChannelPosInfoData(
    val channel: Int,
    val posType: Int,
    val posStyle: Int,
    val placementId: String?,
)
