/*
 * Runs one ad request for a single channel through a fixed chain of abstract steps (verify, init,
 * build, request, parse and fill, filter, persist, load resources, verify again, transform), which
 * subclasses implement for their own Request, Response and AD types. requestAd times each step
 * into a LoaderRecord list that it stores in the context's record map under the request tag. Any
 * failure is wrapped as a BaseException, recorded against the step that was running, and rethrown.
 * The finally block then logs a summary, reports a show event through statShow and hands the final
 * result to the load recorder.
 */
package com.ixtavio.overseas.ad.api.pro

import com.ixtavio.ad.overseas.base.cmn.ext.RegionTool
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.exception.BaseException
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.pro.response.ResultInfo
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.api.utils.EventReportUtils
import com.ixtavio.overseas.ad.api.utils.OverseasAdLoaderLogger
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.delegate.SdkInitConfigDelegate

/**
 * channel is an integer id, used both for the canInit check in verifyChannel and for the
 * Channel.fromValue label in the summary log.
 */
abstract class BaseChannelLoaderPro<Request, Response, AD>(val channel: Int) {

    open val tag: String = "BaseChannelLoaderPro"

    /**
     * Read only in the summary log built in requestAd's finally block; nothing in this class
     * assigns it.
     */
    var channelAppId: String = ""

    /**
     * Each name matches the string passed to TraceUtil.traceStart and traceEnd for that step, so
     * the catch block can close the open trace section with node.name.
     */
    enum class LoaderNode(val node: Int) {
        Start(0),
        Init(100),
        Build(200),
        Request(300),
        Parse(400),
        Filter(500),
        Persistence(600),
        LoadRes(700),
        Finish(800)
    }

    /**
     * A Request record of 120 ms with no exception prints as "Request:120ms," because a null
     * exception becomes an empty string after the comma.
     */
    class LoaderRecord(val node: LoaderNode, val dur: Long, val exception: BaseException? = null) {
        override fun toString(): String {
            return "${node.name}:${dur}ms,${exception ?: ""}"
        }
    }

    fun requestAd(channelReqContext: ChannelReqContext): List<IMultipleAd> {
        val posId = (channelReqContext.posIdInfoData.adPosId ?: "")
        TraceUtil.traceStart("Start")
        if (AdLogUtils.isAdLogOpen()) {
            OverseasAdLoaderLogger.i(
                tag,
                "requestAd:" + channelReqContext.reqTag + "\n" +
                        channelReqContext.requestAdParams + "\n" +
                        channelReqContext.posIdInfoData,
                posId
            )
        }
        // totalStartTime covers the whole call, while nodeStartTime is reset after each step so
        // that each record holds only that step's duration.
        val totalStartTime = System.currentTimeMillis()
        var nodeStartTime = System.currentTimeMillis()
        val recordList = mutableListOf<LoaderRecord>()
        // The list is placed in the context before any step runs, so the context holds the partial
        // trail even when a step throws.
        channelReqContext.record[channelReqContext.reqTag] = recordList
        val request: Request
        // These are declared outside the try so the finally block can read whatever was reached; a
        // null means that step never produced a value.
        var response: Response? = null
        var ad: AD? = null
        var transformedAds: List<IMultipleAd>? = null
        var resultInfo: ResultInfo? = null
        // Holds the step currently running, so the catch block can attribute a failure to it.
        var node = LoaderNode.Start
        channelReqContext.launchTrackedTask("AdRecorder.recordChannelLoadStart") {
            recordChannelLoadStart(
                totalStartTime, channelReqContext, this@BaseChannelLoaderPro
            )
        }
        try {
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Start")

            OverseasAdLoaderLogger.i(tag, "initChannel:" + channelReqContext.reqTag, posId)

            TraceUtil.traceStart("Init")
            // Every step follows the same pattern: set node, run the step, add a record of the
            // time since nodeStartTime, then reset nodeStartTime.
            node = LoaderNode.Init
            // Throws CHANNEL_FORBIDDEN before initChannel when canInit rejects this channel for
            // the current region.
            verifyChannel()
            initChannel(channelReqContext)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Init")

            OverseasAdLoaderLogger.i(tag, "buildRequest:" + channelReqContext.reqTag, posId)

            TraceUtil.traceStart("Build")
            node = LoaderNode.Build
            request = buildRequest(channelReqContext)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Build")

            OverseasAdLoaderLogger.i(tag, "requestAd:" + channelReqContext.reqTag, posId)

            TraceUtil.traceStart("Request")
            node = LoaderNode.Request
            // This calls the two-argument abstract overload, not this method recursively.
            response = requestAd(channelReqContext, request)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Request")

            OverseasAdLoaderLogger.i(tag, "parseData:" + channelReqContext.reqTag, posId)

            TraceUtil.traceStart("Parse")
            node = LoaderNode.Parse
            ad = parseData(channelReqContext, response)
            // fillInfoIntoAd receives the built request, and its time is counted in the Parse
            // record.
            fillInfoIntoAd(channelReqContext, request, ad)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Parse")

            OverseasAdLoaderLogger.i(tag, "filterAd:" + channelReqContext.reqTag, posId)
            TraceUtil.traceStart("Filter")
            node = LoaderNode.Filter
            filterAd(channelReqContext, ad)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Filter")

            OverseasAdLoaderLogger.i(tag, "dataPersistence:" + channelReqContext.reqTag, posId)
            TraceUtil.traceStart("Persistence")
            node = LoaderNode.Persistence
            dataPersistence(channelReqContext, response, ad)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("Persistence")


            OverseasAdLoaderLogger.i(tag, "loadAdResource:" + channelReqContext.reqTag, posId)
            TraceUtil.traceStart("LoadRes")
            node = LoaderNode.LoadRes
            loadAdResource(channelReqContext, ad)
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            nodeStartTime = System.currentTimeMillis()
            TraceUtil.traceEnd("LoadRes")

            OverseasAdLoaderLogger.i(tag, "transformAd:" + channelReqContext.reqTag, posId)
            TraceUtil.traceStart("Finish")
            node = LoaderNode.Finish
            // The check runs again, so a channel rejected at this point yields no ads even though
            // every earlier step succeeded; the failure is recorded under Finish.
            verifyChannel()
            val adList = transformAd(channelReqContext, ad)
            transformedAds = adList
            // No nodeStartTime reset follows because no step comes after Finish.
            recordList.add(LoaderRecord(node, System.currentTimeMillis() - nodeStartTime))
            TraceUtil.traceEnd("Finish")

            OverseasAdLoaderLogger.i(tag, "finish:" + channelReqContext.reqTag, posId)

            // resultInfo is set before the return, so the finally block, which runs after the
            // return value is evaluated, sees SUCCESS.
            resultInfo = ResultInfo(code = ResponseErr.Res.L1.SUCCESS)
            return adList
        } catch (throwable: Throwable) {
            if (AdLogUtils.isAdLogOpen()) {
                OverseasAdLoaderLogger.w(
                    tag,
                    "requestAd.err:" + channelReqContext.requestAdParams.reqId + "," + channelReqContext.requestAdParams.chainId,
                    throwable,
                    posId
                )
            }
            // A BaseException passes through unchanged and unreported. Anything else is reported
            // with FROM_SHOW and wrapped as an ERROR_OTHER ChannelException that carries the
            // channel and the original message.
            val exception = if (throwable is BaseException) throwable else {
                EventReportUtils.reportException(
                    channelReqContext.requestAdParams,
                    channelReqContext.posIdInfoData.adPosId,
                    ResponseErr.ExpFrom.FROM_SHOW,
                    throwable
                )
                ChannelException(
                    ResponseErr.Show.Common.L2.ERROR_OTHER,
                    "load error,channel:${channel},msg:${throwable.message}"
                )
            }
            resultInfo = ResultInfo(
                code = exception.code,
                msg = exception.msg,
                rawCode = exception.rawCode,
                rawMsg = exception.rawMsg
            )
            // The list ends with exactly one failing record. For example, a Request step that
            // fails after 300 ms leaves Start, Init and Build, followed by
            // "Request:300ms,<exception>".
            recordList.add(
                LoaderRecord(
                    node, System.currentTimeMillis() - nodeStartTime, exception
                )
            )
            // Closes the trace section opened for the failing step, because the traceEnd on the
            // success path was skipped.
            TraceUtil.traceEnd(node.name)
            // Callers receive the wrapped exception, not the original throwable.
            throw exception
        } finally {
            // totalDur is computed once here, so the deferred log lambda and statShow use the same
            // value.
            val totalDur = System.currentTimeMillis() - totalStartTime
            AdLogUtils.delayAsyncLog {
                val message =
                    "requestAd ===> posId:${channelReqContext.posIdInfoData.adPosId}\n" +
                            "Channel:${Channel.fromValue(channel)} ,channel AppId:${channelAppId}\n" +
                            "PosType:${ChannelPlacement.PosType.fromValue(channelReqContext.channelInfo.posType)}\n" +
                            "PosStyle:${ChannelPlacement.PosStyle.fromValue(channelReqContext.channelInfo.posStyle)}\n"+
                            "placementId:${channelReqContext.channelInfo.placementId}\n"+
                            "requestAd.finally:" +
                            "${channelReqContext.requestAdParams.reqId},${channelReqContext.requestAdParams.chainId}" +
                            ",total:$totalDur" + "ms\n" +
                            "recordList:${recordList}\n" +
                            "request:${channelReqContext.requestAdParams}\n" +
                            "resultInfo:${resultInfo}\n" +
                            "ad:${ad}"
                // A null resultInfo also takes the warning branch, since its code is then null.
                if (resultInfo?.code != ResponseErr.Res.L1.SUCCESS.value) {
                    OverseasAdLoaderLogger.w(
                        tag, message, posId
                    )
                } else {
                    OverseasAdLoaderLogger.i(
                        tag, message, posId
                    )
                }
            }
            // When the failure came before Parse, ad is still null.
            statShow(channelReqContext, recordList, ad, resultInfo!!, totalDur)
            // An exception thrown from a finally block would replace the returned list or the
            // pending exception, so failures while launching the recorder task are swallowed here.
            try {
                // Copies the node names and durations into pairs before the task is launched.
                val nodeDurList = recordList.map { it.node.name to it.dur }.toMutableList()
                channelReqContext.launchTrackedTask("AdRecorder.recordChannelLoadSuccess") {
                    recordChannelLoadSuccess(
                        resultInfo!!,
                        channelReqContext,
                        response,
                        transformedAds,
                        nodeDurList
                    )
                }
            } catch (t: Throwable) {
            }
        }
    }

    /**
     * Merges the per-step durations with the total under costTime. When the context ext map has
     * preloadWhenInitStg, it adds "stage|delay"; for example, values 2 and 150L give "2|150". A
     * value of the wrong type falls back to 0, and an absent key gives an empty string.
     */
    open fun statShow(
        channelReqContext: ChannelReqContext,
        record: List<LoaderRecord>,
        ad: AD?, resultInfo: ResultInfo, dur: Long
    ) {
        val timeStat = getTimeStat(record)
        timeStat["costTime"] = dur
        // 预加载延迟情况对比
        val warmUpExp = if (channelReqContext.ext.containsKey("preloadWhenInitStg"))
            "${channelReqContext.ext["preloadWhenInitStg"] as? Int ?: 0}|${channelReqContext.ext["preloadWhenInitStartDelayTime"] as? Long ?: 0L}"
        else ""
        EventReportUtils.reportShow(
            channelReqContext.posIdInfoData.adPosId,
            channelReqContext.requestAdParams,
            channelReqContext.posIdInfoData,
            channelReqContext.channelInfo,
            timeStat,
            getReportShowData(channelReqContext, ad),
            resultInfo,
            warmUpExp
        )
    }

    /**
     * requestAd calls these steps in a fixed order. Any of them may throw to abort the load; a
     * BaseException is kept as is and anything else is wrapped.
     */
    protected abstract fun buildRequest(channelReqContext: ChannelReqContext): Request
    /**
     * Receives both the raw response and the parsed ad, after filtering and before resources are
     * loaded.
     */
    protected abstract fun dataPersistence(
        channelReqContext: ChannelReqContext,
        response: Response,
        ad: AD
    )

    protected abstract fun fillInfoIntoAd(
        channelReqContext: ChannelReqContext,
        request: Request, ad: AD
    )

    /**
     * The ad is nullable because statShow also runs when the load failed before Parse.
     */
    protected abstract fun getReportShowData(
        channelReqContext: ChannelReqContext,
        ad: AD?
    ): Pair<IMultipleAd?, String>

    protected abstract fun initChannel(channelReqContext: ChannelReqContext)
    protected abstract fun loadAdResource(channelReqContext: ChannelReqContext, ad: AD)
    protected abstract fun parseData(channelReqContext: ChannelReqContext, response: Response): AD
    protected abstract fun requestAd(channelReqContext: ChannelReqContext, request: Request): Response
    protected abstract fun transformAd(
        channelReqContext: ChannelReqContext,
        ad: AD
    ): List<IMultipleAd>

    /**
     * Returns nothing, so it can only change the ad in place or throw to stop the load at the
     * Filter node.
     */
    abstract fun filterAd(channelReqContext: ChannelReqContext, ad: AD)

    /**
     * Start, Persistence and Finish have no key here. If the load failed in Request, that step's
     * partial duration is what appears as reqCostTime.
     */
    private fun getTimeStat(record: List<LoaderRecord>): MutableMap<String, Long> {
        val timeStat = mutableMapOf<String, Long>()
        for (it in record) {
            when (it.node) {
                LoaderNode.Init -> timeStat["initCostTime"] = it.dur

                LoaderNode.Build -> timeStat["preCostTime"] = it.dur

                LoaderNode.Request -> timeStat["reqCostTime"] = it.dur

                LoaderNode.Parse -> timeStat["parseCostTime"] = it.dur

                LoaderNode.Filter -> timeStat["filterCostTime"] = it.dur

                LoaderNode.LoadRes -> timeStat["resCostTime"] = it.dur

                else -> {}
            }
        }
        return timeStat
    }

    /**
     * Uses the application context and its region for the canInit check, which is made both before
     * initChannel and before transformAd.
     */
    open fun verifyChannel() {
        if (!SdkInitConfigDelegate.canInit(
                ContextHelper.getAppContext(),
                channel,
                RegionTool.getRegion(ContextHelper.getAppContext())
            )
        ) {
            throw ChannelException(
                ResponseErr.Show.Common.L2.CHANNEL_FORBIDDEN
            )
        }
    }


}
