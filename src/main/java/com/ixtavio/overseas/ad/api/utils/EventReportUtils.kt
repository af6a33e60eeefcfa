/*
 * Builds each load event from a shared base map and hands it to StatService in a single onEvent
 * call. The base map holds the posId and the request ids, plus the result's code, raw code and
 * message when a result is given. Each report then adds its own fields as strings. Null arguments
 * become empty strings, or their key is left out, so callers never have to supply a full set.
 */
package com.ixtavio.overseas.ad.api.utils

import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.pro.response.ResultInfo
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import com.ixtavio.stat.StatService

/**
 * Load events: the request, its result, each channel's show and unexpected exceptions, each built
 * from its arguments and handed to the stats service.
 */
object EventReportUtils {
    const val EVENT_REQ = "ad_req"
    const val EVENT_RES = "ad_res"
    const val EVENT_SHOW = "ad_show"
    const val EVENT_EXCEPTION = "ad_exception"

    /**
     * With null params, all four request fields are empty strings. reqType is the numeric value of
     * the request type as text. Callers put their own keys into the returned map afterwards, so a
     * key they reuse replaces the base value.
     */
    private fun base(posId: String?, params: ReqNativeAdParams?, resultInfo: ResultInfo?) = mutableMapOf(
        "posId" to posId.orEmpty(),
        "reqId" to params?.reqId.orEmpty(),
        "mediaReqId" to params?.mediaReqId.orEmpty(),
        "chainId" to params?.chainId.orEmpty(),
        "reqType" to (params?.adRequestType?.value?.toString() ?: ""),
    ).apply {
        // Exception reports pass null here, so they carry no code, rawCode or msg keys.
        resultInfo?.let {
            put("code", it.code.toString())
            put("rawCode", it.rawCode.toString())
            put("msg", it.message)
        }
    }

    @JvmStatic
    fun reportReq(posId: String?, requestAdParams: ReqNativeAdParams, resultInfo: ResultInfo) {
        StatService.onEvent(EVENT_REQ, base(posId, requestAdParams, resultInfo))
    }

    @JvmStatic
    fun reportRes(
        posId: String?,
        requestAdParams: ReqNativeAdParams,
        posIdInfoData: PosIdInfoData?,
        timeStat: Map<String, Long>,
        ad: List<IMultipleAd>?,
        rankInfo: String,
        resultInfo: ResultInfo,
        recordMsg: String?,
        adPoolReserveTime: Int,
        ivtInfo: String?,
        adSdkInfo: Map<String, String>?,
    ) {
        val data = base(posId, requestAdParams, resultInfo)
        // Strategy channels 5 and 2 give "5,2". A null strategy, or a null channel list, gives "".
        data["channels"] = posIdInfoData?.channelPosInfoDataList?.joinToString(",") { "${it.channel}" }.orEmpty()
        data["timeStat"] = timeStat.toString()
        data["adCnt"] = (ad?.size ?: 0).toString()
        // An ad without adData adds an empty id, so two ads "a1" and one without data give "a1,".
        data["adIds"] = ad?.joinToString(",") { it.adData?.id.orEmpty() }.orEmpty()
        data["rankInfo"] = rankInfo
        // recordMsg and ivt are added only when non-null, so their absence in an event means null
        // rather than empty.
        recordMsg?.let { data["recordMsg"] = it }
        data["poolReserveTime"] = adPoolReserveTime.toString()
        ivtInfo?.let { data["ivt"] = it }
        // adSdkInfo is merged last, so any key it shares with the fields above, such as "adCnt",
        // replaces their value.
        adSdkInfo?.let { data.putAll(it) }
        StatService.onEvent(EVENT_RES, data)
    }

    @JvmStatic
    fun reportShow(
        posId: String?,
        requestAdParams: ReqNativeAdParams,
        posIdInfoData: PosIdInfoData,
        channelInfo: ChannelPosInfoData,
        timeStat: Map<String, Long>,
        showData: Pair<IMultipleAd?, String>,
        resultInfo: ResultInfo,
        warmUpExp: String,
    ) {
        val data = base(posId, requestAdParams, resultInfo)
        data["channel"] = channelInfo.channel.toString()
        data["placementId"] = channelInfo.placementId.orEmpty()
        data["posType"] = channelInfo.posType.toString()
        data["posStyle"] = channelInfo.posStyle.toString()
        data["timeStat"] = timeStat.toString()
        // A null ad in showData gives an empty adId, while showInfo still carries its text.
        data["adId"] = showData.first?.adData?.id.orEmpty()
        data["showInfo"] = showData.second
        data["warmUpExp"] = warmUpExp
        // This counts every channel of the strategy, not only the one that showed.
        data["strategyChannels"] = posIdInfoData.channelPosInfoDataList.size.toString()
        StatService.onEvent(EVENT_SHOW, data)
    }

    @JvmStatic
    fun reportException(requestAdParams: ReqNativeAdParams?, posId: String?, from: ResponseErr.ExpFrom, t: Throwable) {
        val data = base(posId, requestAdParams, null)
        data["from"] = from.value.toString()
        // t.toString() gives the class name and message only, with no stack trace.
        data["exception"] = t.toString()
        StatService.onEvent(EVENT_EXCEPTION, data)
    }
}
