/*
 * Forwards ad-loading events to the record manager returned by
 * OvAdDebugManager.getAdRecordManager(). These events are channel load start, success and failure,
 * the overall load start, and main-chain success and failure. When that manager is null, every
 * public method does nothing beyond its outer try. Channel methods read posId, reqId and
 * placementId from the ChannelReqContext and summarise the request or response objects into short
 * text built by the two private generators. The start time comes from the caller, while success
 * and failure stamp their own end time when called. Every path catches Throwable and only logs it,
 * so a recording problem never reaches the ad-loading code that calls in here.
 */
package com.ixtavio.overseas.ad.api.inspect.record

import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.BaseException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.pro.response.ResultInfo
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.response.AdObtainType
import kotlin.Pair

/**
 * Singleton with no mutable state; its only stored value is the record manager looked up at
 * initialisation.
 */
object AdRecorder {
    private val tag = "AdRecorder"

    /**
     * Evaluated once, when AdRecorder is first touched, and never re-read. If it is null then, all
     * recording stays off for the life of the process, whatever getAdRecordManager returns later.
     */
    private val adRecordManager = OvAdDebugManager.getAdRecordManager()

    /**
     * 生成渠道请求数据
     * 创建请求数据的文本描述
     *
     * @param request 请求对象
     * @return String 请求数据字符串，失败时返回错误信息字符串
     */
    private fun generateChannelRequestData(request: Any?): String {
        // Builds a small JSON-shaped summary from the request's class simple name and the current
        // time, not from the request's contents. For example, a request of class BannerReq at time
        // 1700 gives {"requestType":"BannerReq","timestamp":1700}. A null request gives an empty
        // requestType.
        return try {
            AdLogUtils.d(tag, "[generateChannelRequestData] Starting: requestType=${request?.javaClass?.simpleName}")
            val simpleName = request?.javaClass?.simpleName ?: ""
            // The simple name is inserted without escaping. Anonymous classes have an empty simple
            // name, so they show the same as a null request.
            val requestData = """{"requestType":"$simpleName","timestamp":${System.currentTimeMillis()}}"""
            AdLogUtils.d(tag, "[generateChannelRequestData] Generated request data: length=${requestData.length}, simpleName=$simpleName")
            requestData
        } catch (throwable: Throwable) {
            // On any error the caller still gets a String: the exception message, or "" when there
            // is none.
            AdLogUtils.e(tag, "[generateChannelRequestData] Failed to generate channel request data: requestType=${request?.javaClass?.simpleName}", throwable)
            val returnValue = throwable.message ?: ""
            AdLogUtils.d(tag, "[generateChannelRequestData] Returning fallback message: length=${returnValue.length}")
            returnValue
        }
    }

    /**
     * 生成渠道响应数据
     * 创建渠道响应的文本描述
     *
     * @param response 响应对象
     * @param ad 广告对象
     * @return String 响应数据字符串，失败时返回错误信息字符串
     */
    private fun generateChannelResponseData(response: Any?, ad: Any?): String {
        // Like the request summary, but it also carries the ad's toString() output, so the text
        // shows which ad object was loaded.
        return try {
            AdLogUtils.d(
                tag,
                "[generateChannelResponseData] Starting: responseType=${response?.javaClass?.simpleName}, adType=${ad?.javaClass?.simpleName}"
            )
            val simpleName = response?.javaClass?.simpleName ?: ""
            val responseData =
                """{"responseType":"$simpleName","timestamp":${System.currentTimeMillis()} ${"\nad:${ad}"}}"""
            AdLogUtils.d(
                tag,
                "[generateChannelResponseData] Generated response data: length=${responseData?.length}, simpleName=$simpleName"
            )
            responseData
        } catch (throwable: Throwable) {
            AdLogUtils.e(
                tag,
                "[generateChannelResponseData] Failed to generate channel response data: responseType=${response?.javaClass?.simpleName}, adType=${ad?.javaClass?.simpleName}",
                throwable
            )
            // The fallback matches the request generator: the exception message, or "" when there
            // is none, so recordChannelLoadSuccess always has a String to pass on.
            val returnValue = throwable.message ?: ""
            AdLogUtils.d(
                tag,
                "[generateChannelResponseData] Returning fallback message: length=${returnValue.length}"
            )
            returnValue
        }
    }

    /**
     * 记录渠道广告加载失败
     *
     * @param channelReqContext 渠道请求上下文
     * @param errCode 错误码
     * @param errMsg 错误消息
     * @param recordList 已包装好的记录列表（可选，用于直接传入）
     */
    fun recordChannelLoadFail(
        channelReqContext: ChannelReqContext,
        errCode: Int,
        errMsg: String,
        rawCode: Int,
        rawMsg: String,
        recordList: MutableList<Pair<String, Long>>? = null
    ) {
        try {
            // The whole body is skipped when no record manager exists. The outer try covers
            // reading the context fields before the inner try begins.
            adRecordManager?.let {
                val posId = channelReqContext.requestAdParams.posId
                val reqId = channelReqContext.requestAdParams.reqId
                val channelInfo = channelReqContext.channelInfo
                // The end time is taken here, at the moment this method is called. The recorded
                // duration therefore depends on when the caller reports the failure.
                val endTime = System.currentTimeMillis()
                AdLogUtils.d(
                    tag,
                    "[recordChannelLoadFail] Starting: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, errCode=$errCode, errMsg=$errMsg, recordListSize=${recordList?.size ?: 0}"
                )
                try {
                    // A missing placementId is recorded as an empty string instead of stopping the
                    // record.
                    val placementId = channelReqContext.channelInfo.placementId ?: ""
                    AdLogUtils.d(tag, "[recordChannelLoadFail] placementId=$placementId")
                    // posId!! and reqId!! throw when either is null. The inner catch then logs the
                    // error, and no failure record is written for this channel.
                    it.recordChannelAdLoadFail(
                        channelInfo, posId!!, placementId, reqId!!, errCode, errMsg, rawCode, rawMsg, endTime, recordList
                    )
                    AdLogUtils.d(
                        tag,
                        "[recordChannelLoadFail] Successfully recorded channel load fail: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, errCode=$errCode, endTime=$endTime"
                    )
                } catch (throwable: Throwable) {
                    AdLogUtils.e(
                        tag,
                        "[recordChannelLoadFail] Failed to record channel load fail: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, errCode=$errCode",
                        throwable
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Reached only if reading the context before the inner try throws. The log names the
            // channel again from channelReqContext.
            AdLogUtils.e(
                tag,
                "[recordChannelLoadFail] Failed to process channel load fail: channel=${channelReqContext.channelInfo.channel}, errCode=$errCode",
                throwable
            )
        }
    }

    /**
     * 记录渠道广告加载开始
     * 在渠道广告加载开始时记录状态和请求数据
     *
     * @param startTime 开始时间
     * @param channelReqContext 渠道请求上下文
     * @param request 请求对象
     */
    fun recordChannelLoadStart(
        startTime: Long,
        channelReqContext: ChannelReqContext,
        request: Any?
    ) {
        try {
            // Same guard as the other channel methods. Without a record manager, the request
            // object is never summarised.
            adRecordManager?.let {
                val posId = channelReqContext.requestAdParams.posId
                val reqId = channelReqContext.requestAdParams.reqId
                val channelInfo = channelReqContext.channelInfo
                AdLogUtils.d(
                    tag,
                    "[recordChannelLoadStart] Starting: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, startTime=$startTime, requestType=${request?.javaClass?.simpleName}"
                )
                try {
                    // A null placementId becomes "" here too, so start and end records for one
                    // channel carry the same placement value.
                    val placementId = channelReqContext.channelInfo.placementId ?: ""
                    // The request summary is built before the manager call. Its own catch means a
                    // failure there still yields a String, and the start is still recorded.
                    val requestData = generateChannelRequestData(request)
                    AdLogUtils.d(
                        tag,
                        "[recordChannelLoadStart] Generated requestData: length=${requestData.length}, placementId=$placementId"
                    )
                    // The caller's startTime is passed through unchanged. As with the fail path, a
                    // null posId or reqId stops the record, and the inner catch logs it.
                    it.recordChannelAdLoadStart(
                        startTime, channelInfo, posId!!, placementId, reqId!!, requestData
                    )
                    AdLogUtils.d(
                        tag,
                        "[recordChannelLoadStart] Successfully recorded channel load start: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId"
                    )
                } catch (throwable: Throwable) {
                    AdLogUtils.e(
                        tag,
                        "[recordChannelLoadStart] Failed to record channel load start: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId",
                        throwable
                    )
                }
            }
        } catch (throwable: Throwable) {
            AdLogUtils.e(
                tag,
                "[recordChannelLoadStart] Failed to process channel load start: channel=${channelReqContext.channelInfo.channel}",
                throwable
            )
        }
    }

    /**
     * 记录渠道广告加载成功
     * 在渠道广告加载成功时记录状态和响应数据
     *
     * @param channelReqContext 渠道请求上下文
     * @param response 响应数据
     * @param ad 广告数据
     * @param recordList 已包装好的记录列表（可选，用于直接传入）
     */
    fun recordChannelLoadSuccess(
        channelReqContext: ChannelReqContext,
        response: Any?,
        ad: Any?,
        recordList: MutableList<Pair<String, Long>>? = null
    ) {
        try {
            adRecordManager?.let {
                val posId = channelReqContext.requestAdParams.posId
                val reqId = channelReqContext.requestAdParams.reqId
                val channelInfo = channelReqContext.channelInfo
                // End time for the success record, taken when this method runs, like the failure
                // path.
                val endTime = System.currentTimeMillis()
                AdLogUtils.d(
                    tag,
                    "[recordChannelLoadSuccess] Starting: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, responseType=${response?.javaClass?.simpleName}, adType=${ad?.javaClass?.simpleName}, recordListSize=${recordList?.size ?: 0}"
                )
                try {
                    val placementId = channelReqContext.channelInfo.placementId ?: ""
                    // Builds the class-name, timestamp and ad-text summary that is stored as the
                    // response data.
                    val responseData = generateChannelResponseData(response, ad)
                    AdLogUtils.d(
                        tag,
                        "[recordChannelLoadSuccess] Generated responseData: length=${responseData?.length}, placementId=$placementId"
                    )
                    // recordList is forwarded as given and may be null. The optional list lets
                    // callers pass records they already wrapped.
                    it.recordChannelAdLoadSuccess(
                        channelInfo,
                        posId!!,
                        placementId,
                        reqId!!,
                        responseData ?: "",
                        endTime,
                        recordList
                    )
                    AdLogUtils.d(
                        tag,
                        "[recordChannelLoadSuccess] Successfully recorded channel load success: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId, endTime=$endTime"
                    )
                } catch (throwable: Throwable) {
                    AdLogUtils.e(
                        tag,
                        "[recordChannelLoadSuccess] Failed to record channel load success: channel=${channelInfo.channel}, posId=$posId, reqId=$reqId",
                        throwable
                    )
                }
            }
        } catch (throwable: Throwable) {
            // Outer safety net for errors raised while reading the context outside the inner try.
            AdLogUtils.e(
                tag,
                "[recordChannelLoadSuccess] Failed to process channel load success: channel=${channelReqContext.channelInfo.channel}",
                throwable
            )
        }
    }

    /**
     * Records a finished channel load as a success or, by the result's code, a failure.
     */
    fun recordChannelLoadSuccess(
        resultInfo: ResultInfo,
        channelReqContext: ChannelReqContext,
        response: Any?,
        ad: Any?,
        recordList: MutableList<Pair<String, Long>>?
    ) {
        // Only the L1 SUCCESS code goes to the success overload. Any other code becomes a failure
        // record that carries code, message, rawCode and rawMsg, with a null rawMsg passed as "".
        // Both branches forward the same recordList.
        if (resultInfo.code == ResponseErr.Res.L1.SUCCESS.value) {
            recordChannelLoadSuccess(channelReqContext, response, ad, recordList)
        } else {
            recordChannelLoadFail(channelReqContext, resultInfo.code, resultInfo.message, resultInfo.rawCode, resultInfo.rawMsg.orEmpty(), recordList)
        }
    }

    /**
     * 开始广告加载记录
     * 记录广告加载的开始状态
     *
     * @param params 广告请求参数
     */
    fun startAdLoad(params: ReqNativeAdParams?) {
        try {
            // let is inline, so the return inside it leaves startAdLoad itself. A null params is
            // checked only when a manager exists.
            adRecordManager?.let {
                AdLogUtils.d(
                    tag,
                    "[startAdLoad] Starting ad load recording: posId=${params?.posId}, reqId=${params?.reqId}"
                )

                // 参数验证
                if (params == null) {
                    // With a null params nothing is recorded, and the method returns after this
                    // warning.
                    AdLogUtils.w(tag, "[startAdLoad] params is null, skipping recording")
                    return
                }

                // 调用广告记录管理器开始记录广告加载
                it.startAdLoad(params)

                AdLogUtils.d(
                    tag,
                    "[startAdLoad] Successfully started ad load recording: posId=${params.posId}, reqId=${params.reqId}"
                )
            }
        } catch (throwable: Throwable) {
            AdLogUtils.e(
                tag,
                "[startAdLoad] Failed to start ad load recording: posId=${params?.posId}, reqId=${params?.reqId}",
                throwable
            )
        }
    }

    /**
     * 记录主链路广告加载失败
     * 在主链路广告请求失败时记录错误信息
     *
     * @param reqContext 请求上下文
     * @param throwable 异常信息
     */
    fun recordMainChainAdLoadFailure(
        reqContext: ReqContext?,
        throwable: Throwable?,
        timeStat: Map<String, Long>
    ) {
        try {
            // Unlike the channel methods, a missing posId or reqId becomes "" here instead of
            // throwing.
            adRecordManager?.let {
                // 获取请求上下文信息
                val posId = reqContext?.requestAdParams?.posId ?: ""
                val reqId = reqContext?.requestAdParams?.reqId ?: ""

                AdLogUtils.d(
                    tag,
                    "[recordMainChainAdLoadFailure] Starting: posId=$posId, reqId=$reqId, throwable=${throwable?.javaClass?.simpleName}"
                )

                // The ids are read safely before this check, so the Starting log line is written
                // even when reqContext is null and recording is then skipped.
                if (reqContext == null) {
                    AdLogUtils.w(tag, "[recordMainChainAdLoadFailure] reqContext is null, skipping recording")
                    return
                }

                // 从异常中提取错误码和错误消息
                val errCode = when (throwable) {
                    is BaseException -> {
                        AdLogUtils.d(tag, "[recordMainChainAdLoadFailure] Extracted error code from BaseException: ${throwable.code}")
                        throwable.code
                    }

                    else -> {
                        AdLogUtils.d(tag, "[recordMainChainAdLoadFailure] Throwable is not BaseException, using default error code: -1")
                        -1 // 默认错误码
                    }
                }

                // A null throwable or a throwable without a message gives an empty message.
                val errMsg = throwable?.message ?: ""
                AdLogUtils.d(tag, "[recordMainChainAdLoadFailure] Error message: $errMsg")

                // 计算timeout：取realRequestTimeout和requestTimeout中大于0的最小值
                val timeout = try {
                    val requestTimeout = reqContext.requestAdParams?.timeout ?: -1
                    val realRequestTimeout = reqContext.posIdInfoData?.realRequestTimeout ?: -1

                    // 取最小值，如果都不大于0则返回-1
                    val minTimeout = listOf(requestTimeout, realRequestTimeout)
                        .filter { it > 0 }
                        .minOrNull() ?: -1
                    AdLogUtils.d(tag, "[recordMainChainAdLoadFailure] Calculated timeout: $minTimeout (from $requestTimeout, $realRequestTimeout)")
                    minTimeout
                } catch (e: Exception) {
                    // If reading the timeouts throws, the failure is still recorded, with a
                    // timeout of -1.
                    AdLogUtils.w(tag, "[recordMainChainAdLoadFailure] Failed to calculate timeout", e)
                    -1
                }

                // 调用广告记录管理器记录失败信息
                it.recordMainChainAdLoadFailure(posId, reqId, errCode, errMsg, timeStat, timeout)

                AdLogUtils.d(
                    tag,
                    "[recordMainChainAdLoadFailure] Successfully recorded failure: posId=$posId, reqId=$reqId, errCode=$errCode"
                )
            }
        } catch (throwable: Throwable) {
            // The catch reads the ids with safe calls again, so logging works even when reqContext
            // is null.
            AdLogUtils.e(
                tag,
                "[recordMainChainAdLoadFailure] Failed to record main chain ad load failure: posId=${reqContext?.requestAdParams?.posId}, reqId=${reqContext?.requestAdParams?.reqId}",
                throwable
            )
        }
    }

    /**
     * 记录主链路广告加载成功
     * 在主链路广告请求成功时记录响应信息
     *
     * @param reqContext 请求上下文
     * @param multipleAdList 广告列表
     */
    fun recordMainChainAdLoadSuccess(
        reqContext: ReqContext?,
        multipleAdList: List<IMultipleAd>,
        timeStat: Map<String, Long>
    ) {
        try {
            adRecordManager?.let {
                AdLogUtils.d(
                    tag,
                    "[recordMainChainAdLoadSuccess] Starting: adCount=${multipleAdList.size}, posId=${reqContext?.requestAdParams?.posId}, reqId=${reqContext?.requestAdParams?.reqId}"
                )

                // 参数验证
                if (multipleAdList.isEmpty()) {
                    AdLogUtils.w(tag, "[recordMainChainAdLoadSuccess] multipleAdList is empty, skipping recording")
                    return
                }

                if (reqContext == null) {
                    AdLogUtils.w(tag, "[recordMainChainAdLoadSuccess] reqContext is null, skipping recording")
                    return
                }

                // 记录每个成功的广告
                multipleAdList.forEachIndexed { index, ad ->
                    try {
                        // These ids do not depend on the ad, so every ad in the list produces the
                        // same values.
                        val posId = reqContext.requestAdParams?.posId ?: ""
                        val reqId = reqContext.requestAdParams?.reqId ?: ""

                        AdLogUtils.d(
                            tag,
                            "[recordMainChainAdLoadSuccess] Processing ad[$index]: channel=${ad.channel}, posId=$posId, reqId=$reqId"
                        )

                        // Builds a readable label from the ad's Channel enum value, its class
                        // simple name, and a DISK AD suffix when obtainType maps to
                        // AD_OBTAIN_TYPE_DISK. For example, a disk ad whose channel and class are
                        // X and Y is labelled "广告来自: X   类型: Y   DISK AD".
                        val responseData = try {
                            val channel = Channel.fromValue(ad.channel)
                            val type = ad.javaClass.simpleName
                            val obtainType = AdObtainType.fromValue(ad.obtainType)
                            val disk = if (obtainType == AdObtainType.AD_OBTAIN_TYPE_DISK) "   DISK AD" else ""
                            "广告来自: ${channel}   类型: ${type}${disk}"
                        } catch (e: Throwable) {
                            AdLogUtils.e(tag, "[recordMainChainAdLoadSuccess] Failed to generate response data for ad[$index]: channel=${ad.channel}", e)
                            // If the channel or obtain-type lookup throws, the exception message,
                            // or "", is stored as the response data, and the ad is still recorded.
                            e.message ?: ""
                        }

                        // 计算timeout：取realRequestTimeout和requestTimeout中大于0的最小值
                        val timeout = try {
                            val requestTimeout = reqContext.requestAdParams?.timeout ?: -1
                            val realRequestTimeout = reqContext.posIdInfoData?.realRequestTimeout ?: -1

                            // 取最小值，如果都不大于0则返回-1
                            val minTimeout = listOf(requestTimeout, realRequestTimeout)
                                .filter { it > 0 }
                                .minOrNull() ?: -1
                            AdLogUtils.d(tag, "[recordMainChainAdLoadSuccess] Calculated timeout: $minTimeout (from $requestTimeout, $realRequestTimeout)")
                            minTimeout
                        } catch (e: Exception) {
                            AdLogUtils.w(tag, "[recordMainChainAdLoadSuccess] Failed to calculate timeout for ad[$index]", e)
                            -1
                        }

                        // 调用广告记录管理器记录成功信息
                        it.recordMainChainAdLoadSuccess(posId, reqId, responseData, timeStat, timeout)
                        AdLogUtils.d(
                            tag,
                            "[recordMainChainAdLoadSuccess] Successfully recorded ad[$index]: posId=$posId, reqId=$reqId"
                        )
                    } catch (throwable: Throwable) {
                        AdLogUtils.e(
                            tag,
                            "[recordMainChainAdLoadSuccess] Failed to record ad[$index]: channel=${ad.channel}",
                            throwable
                        )
                    }
                }
                // The count is the list size, and it includes ads whose individual recording
                // failed and was only logged.
                AdLogUtils.d(
                    tag,
                    "[recordMainChainAdLoadSuccess] Completed: processed ${multipleAdList.size} ads"
                )
            }
        } catch (throwable: Throwable) {
            // Catches errors from the guard checks and logging outside the per-ad loop, so a
            // recording error never reaches the caller.
            AdLogUtils.e(
                tag,
                "[recordMainChainAdLoadSuccess] Failed to record main chain ad load success",
                throwable
            )
        }
    }
}
