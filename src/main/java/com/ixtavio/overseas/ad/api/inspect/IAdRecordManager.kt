/*
 * The load chain reports each stage to this interface: the load's start, each channel's start and
 * its success or failure, and the main chain's final result with its stage times and timeout.
 */
package com.ixtavio.overseas.ad.api.inspect

import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData

/** Keeps the load records the debug inspector shows. */
interface IAdRecordManager {
    fun startAdLoad(params: ReqNativeAdParams)

    fun recordChannelAdLoadStart(
        startTime: Long, channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, requestData: String,
    )

    /**
     * recordList may be null; otherwise it holds (name, long) pairs gathered during the channel's
     * load.
     */
    fun recordChannelAdLoadSuccess(
        channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, responseData: String,
        endTime: Long, recordList: MutableList<Pair<String, Long>>?,
    )

    /**
     * rawCode and rawMsg carry the channel's own answer beside the SDK's errCode and errMsg.
     */
    fun recordChannelAdLoadFail(
        channelInfo: ChannelPosInfoData, posId: String, placementId: String, reqId: String, errCode: Int, errMsg: String,
        rawCode: Int, rawMsg: String, endTime: Long, recordList: MutableList<Pair<String, Long>>?,
    )

    /**
     * timeStat maps stage names to times, and timeout is the limit this load ran under.
     */
    fun recordMainChainAdLoadSuccess(posId: String, reqId: String, responseData: String, timeStat: Map<String, Long>, timeout: Long)

    fun recordMainChainAdLoadFailure(posId: String, reqId: String, errCode: Int, errMsg: String, timeStat: Map<String, Long>, timeout: Long)
}
