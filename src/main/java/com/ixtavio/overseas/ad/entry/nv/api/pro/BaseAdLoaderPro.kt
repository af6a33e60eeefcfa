/*
 * Loads ads for one placement id by checking the strategy, asking ad channels in parallel, pulling
 * the best ads from a shared memory pool and handing them to a listener. Every public request
 * builds a ReqContext first, which carries the rebuilt params, the start time and the timing and
 * error records through the steps. In loadAd a worker thread runs verify, strategy check, then an
 * online or cache load, then transformAd. The result goes out through a TimeoutChecker, which
 * makes the success and error callbacks mutually exclusive. Preloads fill the pool without
 * returning ads, guarded by one per-placement flag in the companion object, and stats are reported
 * at the end of each request.
 */
package com.ixtavio.overseas.ad.entry.nv.api.pro

import android.content.Context
import android.text.TextUtils
import com.ixtavio.ad.overseas.base.cmn.tp.ThreadPoolTool
import com.ixtavio.ad.overseas.base.utils.CheckUtils
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.ad.overseas.base.utils.ThreadExt
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.AdRequestType
import com.ixtavio.overseas.ad.api.IBaseAdListener
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro
import com.ixtavio.overseas.ad.api.pro.TraceUtil
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.BaseException
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.exception.InnerException
import com.ixtavio.overseas.ad.api.pro.exception.PoolException
import com.ixtavio.overseas.ad.api.pro.exception.StrategyException
import com.ixtavio.overseas.ad.api.pro.exception.UserCancelException
import com.ixtavio.overseas.ad.api.pro.exception.VerifyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.pro.response.ResultInfo
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.api.utils.EventReportUtils
import com.ixtavio.overseas.ad.api.utils.OverseasAdLoaderLogger
import com.ixtavio.overseas.ad.biz.mix.api.ivt.IVTSDKInitializer
import com.ixtavio.overseas.ad.biz.mix.api.pro.MixChannelDiskCacheHelper
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.AppManager
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.cmn.base.delegate.AdFrequencyDelegate
import com.ixtavio.overseas.ad.cmn.base.delegate.AdStrategyDelegate
import com.ixtavio.overseas.ad.cmn.base.delegate.MemoryAdPoolDelegate
import com.ixtavio.overseas.ad.cmn.base.manager.MainHandlerManager
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import com.ixtavio.overseas.ad.strategy.api.cloudconfig.CloudJsonConfigUtil
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import com.ixtavio.overseas.ad.strategy.utils.SellModeWithCloudConfigUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * LISTENER receives the callbacks; AD is whatever a subclass builds from pooled IMultipleAd items
 * in transformAd. Instances are used from the caller thread, pool threads and coroutines at once.
 */
abstract class BaseAdLoaderPro<LISTENER : IBaseAdListener, AD>(
    val context: Context?,
    val posId: String?,
    var listener: LISTENER?,
) {
    private val preloading = AtomicBoolean(false)

    /**
     * Read on worker threads between steps, so volatile makes a destroy() on another thread
     * visible to loads that are already running.
     */
    @Volatile
    var adLoaderIsDestroyed = false
    /**
     * Subclasses override this to get their own log and warning tag.
     */
    open val tag: String = "BaseAdLoaderPro"

    init {
        if (context != null) {
            // Sets the global app context only when none exists yet, so the first loader built
            // with a context fixes it.
            if (ContextHelper.getAppContext() == null) ContextHelper.setAppContext(context.applicationContext)
        }
        // Creates the shared preload flag for this posId unless another loader already made it.
        posId?.let { preloadingMark.putIfAbsent(it, AtomicBoolean(false)) }
    }

    /**
     * Puts ads back into the shared pool, re-ranked, when a successful result could not be
     * delivered.
     */
    private fun addAdIntoPool(posIdInfoData: PosIdInfoData, multipleAd: List<IMultipleAd>) {
        MemoryAdPoolDelegate.rankAndUpdatePool(posIdInfoData, multipleAd)
    }

    /**
     * Copies the request identifiers onto each ad; null ids are stored as empty strings.
     */
    private fun fillInfoIntoAd(reqAdParams: ReqNativeAdParams, multipleAdList: List<IMultipleAd>) {
        for (ad in multipleAdList) {
            ad.setMediaReqId(reqAdParams.mediaReqId ?: "")
            ad.setReqId(reqAdParams.reqId ?: "")
            ad.setAdRequestType(reqAdParams.adRequestType)
            ad.setMediaTransparency(reqAdParams.getMediaTransparencyString())
        }
    }

    /**
     * Keeps only the strategy's channel entries whose numeric posType matches one of the given
     * types, e.g. supported types with values [1, 3] keep entries with posType 1 or 3 and drop a
     * 2.
     */
    private fun filterChannelPosInfos(
        posIdInfoData: PosIdInfoData,
        posTypes: List<ChannelPlacement.PosType>,
    ): List<ChannelPosInfoData> {
        val validPosTypes = posTypes.map { it.value }
        return posIdInfoData.channelPosInfoDataList.filter { validPosTypes.contains(it.posType) }
    }

    /**
     * 支持的广告位类型，用于校验策略及筛选可请求的渠道
     */
    abstract val posType: List<ChannelPlacement.PosType>

    /**
     * 必须回调成功
     */
    abstract fun notifySuccess(reqAdParams: ReqNativeAdParams, ad: AD)

    /**
     * Builds the ErrorResult passed to listeners and returned by getAdFromMemorySync; a success
     * code passes through unchanged apart from the added request and strategy fields.
     */
    private fun genErrorResult(
        reqContext: ReqContext?,
        reqAdParams: ReqNativeAdParams,
        resultInfo: ResultInfo,
        posIdInfoData: PosIdInfoData?,
    ): ErrorResult {
        var code = resultInfo.code
        var message = resultInfo.message
        // Channel error details are merged only for failed requests that actually went to
        // channels, not for cache-only or memory-sync requests.
        if (code != ResponseErr.Res.L1.SUCCESS.value) {
            if (reqAdParams.adRequestType != AdRequestType.REQUEST_ONLY_USE_CACHE
                && reqAdParams.adRequestType != AdRequestType.GET_AD_FROM_MEMORY_SYNC
            ) {
                // The code of the first recorded channel error, in map iteration order, replaces
                // the top-level code. The message becomes that error's text followed by one block
                // per channel. The record is keyed by channel, so each channel shows only its last
                // stored error.
                if (reqContext != null && reqContext.getChannelLoadErrRecord().isNotEmpty()) {
                    val channelErrInfo = StringBuilder()
                    reqContext.getChannelLoadErrRecord().entries.forEachIndexed { index, entry ->
                        val channel = entry.key
                        val loaderErrInfo = entry.value
                        if (index == 0) {
                            code = loaderErrInfo.code
                            channelErrInfo.append("${loaderErrInfo.msg} ,\n")
                            channelErrInfo.append("channel err info : \n")
                        }
                        channelErrInfo.append(
                            """
                        {
                              channel:${Channel.fromValue(channel)},
                              channel err code:${loaderErrInfo.code} rawCode:${loaderErrInfo.rawCode},
                              channel err msg:${loaderErrInfo.msg} rawMsg:${loaderErrInfo.rawMsg}
                        }
                """.trimIndent()
                        )
                    }
                    // Any recorded channel errors replace the original message completely.
                    message = channelErrInfo.toString()
                }
            }
        }
        return ErrorResult(code, message).apply {
            this.setPosId(reqAdParams.posId)
            this.setReqId(reqAdParams.reqId)
            this.setAdRequestType(reqAdParams.adRequestType)
            this.setMediaReqId(reqAdParams.mediaReqId)
            // When the caller has no strategy, it is looked up again by posId. A failed lookup or
            // setter is only logged, so the ErrorResult is still returned.
            var tempStrategy = posIdInfoData
            if (tempStrategy == null) {
                try {
                    tempStrategy = AdStrategyLoader.getInstance().getPosIdInfoDataNew(this.getPosId()!!)
                } catch (e: Exception) {
                    OverseasAdLoaderLogger.w(tag, e, this.getPosId())
                }
            }
            try {
                this.setStrategyInfo(tempStrategy)
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(tag, e, this.getPosId())
            }
        }
    }

    /**
     * Timeout errors are reported as pool errors with the configured timeout and the elapsed time,
     * e.g. "timeout:3000,duration:2981".
     */
    protected fun genMediaRequestTimeoutException(reqTimeout: Long, dur: Long): PoolException {
        return PoolException(
            ResponseErr.Res.L2.Pool.GET_CACHE_POOL_TIMEOUT,
            "timeout:${reqTimeout},duration:$dur"
        )
    }

    /**
     * An empty posId is only logged here, with a stack trace; verifyRequest rejects it later.
     */
    protected fun genReqContext(
        reqNativeAdParams: ReqNativeAdParams?,
        adRequestType: AdRequestType,
    ): ReqContext {
        if (posId.isNullOrEmpty()) {
            AdLogUtils.w(
                tag,
                "loadAd. posId is null, adRequestType:$adRequestType , stackTrace:${ThreadExt.getMethodStacktrace()}"
            )
        }
        return ReqContext(
            rebuildReqNativeParams(reqNativeAdParams, adRequestType)
        )
    }

    /**
     * Maps an exception class to the top-level result code and keeps the exception's detail. A
     * Throwable of any type not matched here becomes INNER_ERROR with L2 code OTHER and uses its
     * message, or its toString when the message is null.
     */
    protected fun genResultInfo(t: Throwable): ResultInfo {
        return when (t) {
            is VerifyException -> {
                ResultInfo(ResponseErr.Res.L1.VERIFY_ERROR, t.err)
            }

            is StrategyException -> {
                ResultInfo(ResponseErr.Res.L1.STRATEGY_ERROR, t.err)
            }

            is ChannelException -> {
                ResultInfo(ResponseErr.Res.L1.CHANNEL_ERROR, t.err)
            }

            is PoolException -> {
                ResultInfo(ResponseErr.Res.L1.POOL_ERROR, t.err).run {
                    // Only the DISK_CACHE_DATA_ENABLE pool error carries disk-cache info into the
                    // result.
                    if (t.code == ResponseErr.Res.L2.Pool.DISK_CACHE_DATA_ENABLE.value) {
                        setAdCacheEnableInfo(t.adCacheInfos)
                    }
                    this
                }
            }

            is InnerException -> {
                ResultInfo(ResponseErr.Res.L1.INNER_ERROR, t.err)
            }

            else -> {
                ResultInfo(
                    ResponseErr.Res.L1.INNER_ERROR,
                    t.message ?: t.toString(),
                    ResponseErr.Res.L2.Inner.OTHER
                )
            }
        }
    }

    /**
     * Builds the map that is reported: total duration plus five phase timings, each 0 when that
     * phase never ran. TRANSFORM, FILL_AD_INFO and NOTIFY_SUCCESS are collected in loadAd but are
     * not included here.
     */
    private fun genTimeStatMap(dur: Long, timeStat: Map<String, Long>): Map<String, Long> {
        return buildMap {
            put("costTime", dur)
            put(TimeStat.START, timeStat[TimeStat.START] ?: 0L)
            put(TimeStat.STRATEGY, timeStat[TimeStat.STRATEGY] ?: 0L)
            put(TimeStat.CHANNELS, timeStat[TimeStat.CHANNELS] ?: 0L)
            put(TimeStat.LOAD, timeStat[TimeStat.LOAD] ?: 0L)
            put(TimeStat.POOL, timeStat[TimeStat.POOL] ?: 0L)
        }
    }

    /**
     * Subclasses return true to keep the caller's ad count range; otherwise rebuildReqNativeParams
     * forces both counts to 1.
     */
    open fun allowToLoadMultiAds(): Boolean {
        return false
    }

    /**
     * 从内存广告池中同步获取广告
     * @return 获取到的广告(未获取到时为null)及对应的结果信息
     */
    fun getAdFromMemorySync(dontUseThisParams: ReqNativeAdParams? = null): Pair<AD?, ErrorResult> {
        // Synchronous path that only reads the memory pool. It never calls the listener and never
        // waits for a network request, so it may run on the caller's thread.
        val reqContext = genReqContext(dontUseThisParams, AdRequestType.GET_AD_FROM_MEMORY_SYNC)
        val requestAdParams = reqContext.getRequestAdParams()
        var posIdInfoData: PosIdInfoData? = null
        var resultInfo: ResultInfo? = null
        var multipleAd: List<IMultipleAd>? = null
        var rankInfo = ""
        try {
            // Verification and strategy failures throw into the catch below and come back as a
            // null ad with an error result.
            verifyRequest(requestAdParams)
            posIdInfoData = getAndCheckStrategy(reqContext)
            // Returns the ads together with a rank description string that is reported in the
            // stats.
            val pair = MemoryAdPoolDelegate.getCacheAdFromPool(
                posIdInfoData,
                requestAdParams.adCnt,
                requestAdParams.minAdCnt
            )
            multipleAd = pair.first
            rankInfo = pair.second
            fillInfoIntoAd(requestAdParams, multipleAd!!)
            resultInfo = ResultInfo(ResponseErr.Res.L1.SUCCESS)
            // Returns before the finally block runs, so stats and preload below still happen on
            // success.
            return Pair(transformAd(reqContext, multipleAd!!), genErrorResult(null, requestAdParams, resultInfo, posIdInfoData))
        } catch (e: Exception) {
            OverseasAdLoaderLogger.w(tag, "getAdFromMemorySync: ${e.message}", e, posId)
            // Exceptions that are not BaseException are wrapped as GET_CACHE_POOL_EXCEPTION, so
            // genResultInfo reports them as pool errors.
            val res = e as? BaseException ?: PoolException(
                ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EXCEPTION,
                e.message.orEmpty()
            )
            // A PoolException can carry the rank info from a failed pool lookup; it is used only
            // when the success path did not set one.
            if (rankInfo.isEmpty()) {
                rankInfo = (e as? PoolException)?.rankInfo.orEmpty()
            }
            resultInfo = genResultInfo(res)
            return Pair(null, genErrorResult(null, requestAdParams, resultInfo, posIdInfoData))
        } finally {
            // Elapsed time is measured here on the caller thread, before the reporting work is
            // queued.
            val costTime = System.currentTimeMillis() - reqContext.getStartTime()
            ThreadPoolTool.executeBizTask {
                statReq(requestAdParams, resultInfo!!)
                statRes(
                    requestAdParams = requestAdParams,
                    posIdInfoData = posIdInfoData,
                    timeStat = emptyMap(),
                    taskRecord = emptyMap(),
                    ad = multipleAd,
                    rankInfo = rankInfo,
                    resultInfo = resultInfo,
                    adPoolReserveTime = CloudJsonConfigUtil.getAdPoolReserveTime(TIME_AD_POOL_RESERVE),
                    dur = costTime
                )
                // A preload is started only when a strategy was obtained, because
                // preloadAdWhenAdLoad reads it from the context.
                if (posIdInfoData != null) preloadAdWhenAdLoad(reqContext)
            }
        }
    }

    /**
     * 从ADPool中获取广告
     * @param loadCache true:若广告池为空，再从本地磁盘缓存加载后重试
     */
    private fun getAdFromPool(reqContext: ReqContext, loadCache: Boolean = true): Pair<List<IMultipleAd>, String> {
        OverseasAdLoaderLogger.d(tag, "getAdFromPool:${reqContext.getPosIdInfoData().adPosId},$loadCache", posId)
        TraceUtil.traceStart(Trace.GET_AD_FROM_POOL)
        try {
            // Takes between minAdCnt and adCnt ads from the pool. A PoolException may lead to a
            // disk-cache reload and one retry.
            return MemoryAdPoolDelegate.getCacheAdFromPool(
                reqContext.getPosIdInfoData(),
                reqContext.getRequestAdParams().adCnt,
                reqContext.getRequestAdParams().minAdCnt
            )
        } catch (e: PoolException) {
            OverseasAdLoaderLogger.w(tag, "getAdFromPool.err:${reqContext.getRequestAdParams().posId},${e.message}")
            // A disk reload is tried only when the pool is empty and the caller allows it; any
            // other pool error is thrown again.
            return handlePoolException(
                e,
                reqContext,
                e.code == ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY.value && loadCache
            )
        } finally {
            // Runs on success and on failure, so every pool read can start a background refill
            // when the strategy asks for it.
            preloadAdWhenAdLoad(reqContext)
            TraceUtil.traceEnd(Trace.GET_AD_FROM_POOL)
        }
    }

    /**
     * 获取并验证策略
     */
    private fun getAndCheckStrategy(reqContext: ReqContext): PosIdInfoData {
        // Checks run in order: channel list, user protection by app active time, frequency cap,
        // then supported placement types. The first failing check throws a StrategyException.
        TraceUtil.traceStart(Trace.GET_AND_CHECK_STG)
        val posIdInfoData = reqContext.getPosIdInfoData()
        if (CheckUtils.isListEmpty(posIdInfoData.channelPosInfoDataList)) throw StrategyException(
            ResponseErr.Res.L2.Strategy.NO_CHANNEL,
            "empty channel list:${posIdInfoData.channelPosInfoDataList}"
        )
        if (AdStrategyDelegate.isUserProtection(posIdInfoData, AppManager.getInstance().getActiveTime())) throw StrategyException(
            ResponseErr.Res.L2.Strategy.STRATEGY_REJECT_USER_PROTECTION
        )
        if (!AdFrequencyDelegate.canRequestAd(ContextHelper.getAppContext(), posIdInfoData)) throw StrategyException(
            ResponseErr.Res.L2.Strategy.STRATEGY_REJECT_BY_FREQUENCY
        )
        verifyRequestStyle(reqContext.getRequestAdParams(), posIdInfoData)

        TraceUtil.traceEnd(Trace.GET_AND_CHECK_STG)
        return posIdInfoData
    }

    /**
     * Builds the checker that holds the one-shot callback flag and, for timeouts in range, starts
     * a timer that reports a timeout error.
     */
    private fun getAndStartTimeoutCheck(
        adLoader: BaseAdLoaderPro<LISTENER, AD>,
        reqContext: ReqContext,
    ): TimeoutChecker<LISTENER, AD> {
        val startTime = reqContext.getStartTime()
        val reqTimeout = reqContext.getRequestAdParams().getTimeout()
        val timeoutChecker = TimeoutChecker(adLoader, startTime, reqTimeout)
        // Only timeouts from 100 ms up to 60 s start a timer. Outside that range no timer runs,
        // and the callback comes only from loadAd itself.
        if (reqTimeout in 100L..<60 * 1000L) {
            OverseasAdLoaderLogger.d(
                adLoader.tag,
                "getAndStartTimeoutCheck:$startTime,$reqTimeout,${System.currentTimeMillis()}",
                posId
            )
            CoroutineScope(Dispatchers.IO).launch {
                // The timer fires 20 ms before the deadline, leaving time for the error callback
                // to reach the caller.
                val reserveTimeToJustReturnResult = 20L
                val curTime = System.currentTimeMillis()
                // For example, with reqTimeout 3000 and 100 ms already spent since start,
                // delayTime = 3000 - 100 - 20 = 2880 ms.
                val delayTime = reqTimeout - (curTime - startTime) - reserveTimeToJustReturnResult
                OverseasAdLoaderLogger.d(adLoader.tag, "timeoutCheckJob.delay:$delayTime", adLoader.posId)
                delay(delayTime)
                // 超时后以超时错误回调，之后的成功结果将被放回广告池
                timeoutChecker.notifyError(
                    reqContext,
                    reqContext.getRequestAdParams(),
                    genResultInfo(
                        adLoader.genMediaRequestTimeoutException(reqTimeout, System.currentTimeMillis() - startTime)
                    ),
                    reqContext.getPosIdInfoData()
                )
            }
        }
        // The same checker is passed to the loadAd worker, so the timer and the worker race on its
        // loadAdTimeout flag.
        return timeoutChecker
    }

    /**
     * Tries to refill the empty memory pool from disk cache within the request's remaining time,
     * then reads the pool once more.
     */
    private fun handlePoolException(
        originalException: PoolException,
        reqContext: ReqContext,
        loadCache: Boolean
    ): Pair<List<IMultipleAd>, String> {
        val posId = reqContext.getRequestAdParams().posId
        // When the disk reload is not allowed, the original pool error reaches the caller
        // unchanged.
        if (!loadCache) {
            OverseasAdLoaderLogger.w(tag, "handlePoolException: loadCache=false, throwing original exception", posId)
            throw originalException
        }
        // With no time left, a distinct NO_ENOUGH_TIME_TO_GET_DISK_CACHE_AD error is thrown
        // instead of the original one.
        val remainingTimeMs = reqContext.getRemainingTime()
        if (remainingTimeMs <= 0) {
            OverseasAdLoaderLogger.w(tag, "handlePoolException: no remaining time for disk cache init, remainingTime=$remainingTimeMs", posId)
            throw PoolException(ResponseErr.Res.L2.Pool.NO_ENOUGH_TIME_TO_GET_DISK_CACHE_AD)
        }

        // Any exception inside this try, including the init timeout and a failed retry, is caught
        // below, and the caller gets the original pool exception.
        return try {
            val latch = CountDownLatch(1)
            ThreadPoolTool.executeIOTask {
                MixChannelDiskCacheHelper.initDiskCacheIntoPool(reqContext.getPosIdInfoData())
                latch.countDown()
            }
            // Waits on the request thread for the IO task, for at most the remaining time, e.g.
            // 400 ms left means up to 400 ms of waiting.
            val await = latch.await(remainingTimeMs, TimeUnit.MILLISECONDS)
            if (!await) {
                OverseasAdLoaderLogger.w(tag, "handlePoolException: disk cache init timeout, remainingTime=$remainingTimeMs", posId)
                throw PoolException(ResponseErr.Res.L2.Pool.DISK_CACHE_INIT_TIMEOUT)
            }

            OverseasAdLoaderLogger.d(tag, "handlePoolException: disk cache init successful, retrying from memory pool", posId)
            // Retries the pool with the same count range after the disk cache has been loaded into
            // it.
            MemoryAdPoolDelegate.getCacheAdFromPool(
                reqContext.getPosIdInfoData(),
                reqContext.getRequestAdParams().adCnt,
                reqContext.getRequestAdParams().minAdCnt
            )
        } catch (e: Exception) {
            OverseasAdLoaderLogger.w(tag, "handlePoolException: disk cache init error: ${e.message}", posId)
            // 如果初始化过程中发生异常，抛出原始异常
            throw originalException
        }
    }


    /**
     * Path for REQUEST_ONLY_USE_CACHE: loads the disk cache into the pool, then reads the pool
     * without any channel request.
     */
    private fun loadAdFromCache(reqContext: ReqContext): Pair<List<IMultipleAd>, String> {
        val startTime = System.currentTimeMillis()
        try {
            MixChannelDiskCacheHelper.initDiskCacheIntoPool(reqContext.getPosIdInfoData(), true)
            return getAdFromPool(reqContext)
        } finally {
            // Whatever the outcome, starts a background online preload that skips re-verification
            // and records the time spent in the pool.
            preLoadAdAsync(reqContext, true)
            reqContext.getTimeStat()[TimeStat.POOL] = System.currentTimeMillis() - startTime
        }
    }

    /**
     * 从网络中获取广告
     * @param needReturnAd true: 不仅仅进行了请求，还接收请求的结果并返回
     */
    private fun loadAdOnline(reqContext: ReqContext, needReturnAd: Boolean = false): Pair<List<IMultipleAd>, String>? {
        // Dispatches channel requests onto network threads; each result goes into the shared pool
        // rather than being returned. With needReturnAd the caller waits for the tasks and then
        // reads the pool.
        TraceUtil.traceStart(Trace.LOAD_AD_ONLINE)
        val taskStartTime = System.currentTimeMillis()
        // Channel loaders fill this record concurrently; it is copied into the context only after
        // the wait below.
        val taskRecord = ConcurrentHashMap<String, List<BaseChannelLoaderPro.LoaderRecord>>()
        var firstAdServerRequest = false
        val timeout = reqContext.getTimeout()
        OverseasAdLoaderLogger.d(tag, "loadAdOnline.timeout:$timeout", posId)
        val filterChannelPosInfos = filterChannelPosInfos(reqContext.getPosIdInfoData(), posType)
        if (AdLogUtils.isAdLogOpen() && filterChannelPosInfos.size != reqContext.getPosIdInfoData().channelPosInfoDataList.size) OverseasAdLoaderLogger.d(
            tag,
            "loadAdOnline.filterChannel,\nbefore:${reqContext.getPosIdInfoData().channelPosInfoDataList},\nafter:${filterChannelPosInfos}"
        )
        val requestCount = reqContext.getRequestAdParams().adCnt
        // The latch counts one slot per channel per requested ad, e.g. 3 channel entries and adCnt
        // 2 give 6 slots.
        val taskCount = filterChannelPosInfos.size * requestCount
        OverseasAdLoaderLogger.d(tag, "taskCount:" + filterChannelPosInfos.size + "," + requestCount + "," + taskCount)
        val countDownLatch = CountDownLatch(taskCount)
        // ADSERVER entries are asked only once per call. For example, with entries [ADSERVER,
        // ADSERVER, X] and adCnt 2, the first ADSERVER sends 1 request and counts down 1 skipped
        // slot. The second counts down both of its slots, and X sends 2 requests, which fills all
        // 6 slots.
        filterChannelPosInfos.forEachIndexed { index: Int, channelReqInfo ->
            val channel = channelReqInfo.channel
            val reqTag = "${channel}_${index}"
            // 渠道5为广告服务器，只需请求一次，其余名额直接计数
            if (channel == Channel.ADSERVER.value) {
                if (!firstAdServerRequest) {
                    OverseasAdLoaderLogger.d(tag, "adServer first request")
                    firstAdServerRequest = true
                    if (requestCount > 1) {
                        OverseasAdLoaderLogger.d(tag, "adServer request skip:${requestCount - 1}")
                        repeat(requestCount - 1) {
                            safeCountDown(tag, posId, countDownLatch)
                        }
                    }
                } else {
                    OverseasAdLoaderLogger.d(tag, "adServer already request,skip:$requestCount")
                    repeat(requestCount) {
                        safeCountDown(tag, posId, countDownLatch)
                    }
                    return@forEachIndexed
                }
            }
            // 广告服务器渠道只执行一次请求
            val realLoadCount = when (channel == Channel.ADSERVER.value) {
                // Only the first ADSERVER entry gets here, and it sends a single request whatever
                // adCnt is.
                true -> 1
                else -> requestCount
            }
            val posIdInfoData = reqContext.getPosIdInfoData()
            repeat(realLoadCount) { realLoadIndex ->
                OverseasAdLoaderLogger.d(
                    tag,
                    "loadAdOnline.doChannelRequest:reqTag=$reqTag,index=$realLoadIndex,repeatCnt=$realLoadCount",
                    posId
                )
                // Each request runs on its own network task; its finally always releases one latch
                // slot, whether it succeeds or fails.
                ThreadPoolTool.executeNetTask {
                    OverseasAdLoaderLogger.d(
                        tag,
                        "loadAdOnline.channelRequest.start:reqTag=$reqTag,index=$realLoadIndex,repeatCnt=$realLoadCount",
                        posId
                    )
                    val traceName = Trace.EXEC_CHANNEL + "${reqTag}_${realLoadIndex}"
                    val taskStartTimeInner = System.currentTimeMillis()
                    try {
                        TraceUtil.traceStart(traceName)
                        val channelLoader = AdChannelLoaderFactoryPro.getChannelLoader(channel)
                        // Each channel request gets a params copy from newBuilderWithReqId, which
                        // builds it with its own request id.
                        val requestAdParams = reqContext.getRequestAdParams().newBuilderWithReqId().build()
                        val multipleAd = channelLoader.requestAd(
                            ChannelReqContext(
                                reqTag,
                                channelReqInfo,
                                requestAdParams,
                                posIdInfoData,
                                taskRecord
                            )
                        )
                        // Results go into the shared pool, where getAdFromPool later picks from
                        // everything that arrived.
                        MemoryAdPoolDelegate.rankAndUpdatePool(posIdInfoData, multipleAd)
                    } catch (e: Throwable) {
                        OverseasAdLoaderLogger.w(tag, "loadAdOnline.err:", e, posId)
                        // Unexpected throwables are reported as exceptions; known BaseExceptions
                        // are stored per channel for genErrorResult instead.
                        if (e !is BaseException) {
                            EventReportUtils.reportException(
                                reqContext.getRequestAdParams(),
                                posId,
                                ResponseErr.ExpFrom.FROM_RES_SUB_CHANNEL,
                                e
                            )
                        } else {
                            reqContext.getChannelLoadErrRecord()[channel] = e
                        }
                    } finally {
                        TraceUtil.traceEnd(traceName)
                        OverseasAdLoaderLogger.d(
                            tag,
                            "loadAdOnline.channelRequest.finish:reqTag=$reqTag,index=$realLoadIndex,repeatCnt=$realLoadCount,costTime=${System.currentTimeMillis() - taskStartTimeInner}ms",
                            posId
                        )
                        safeCountDown(tag, posId, countDownLatch)
                    }
                }
            }
        }
        // Preload path: returns right after dispatching, without waiting for the channel tasks to
        // finish.
        if (!needReturnAd) {
            TraceUtil.traceEnd(Trace.LOAD_AD_ONLINE)
            return null
        }
        val costTime = System.currentTimeMillis() - reqContext.getStartTime()
        // Set by loadAd before this call; the cast assumes that key is present and is an Int.
        val adPoolReserveTime = reqContext.getExt()[ReqExt.POOL_RESERVE_TIME] as Int
        // The wait leaves room for the pool read, e.g. timeout 3000, 200 ms spent and reserve 20
        // give waitTime 2780 ms.
        val waitTime = timeout - costTime - adPoolReserveTime
        OverseasAdLoaderLogger.d(
            tag,
            "loadAdOnline.timeout:$timeout,costTime:$costTime,poolReserveTime:$adPoolReserveTime,waitTime:$waitTime",
            posId
        )
        reqContext.getTimeStat()[TimeStat.CHANNELS] = System.currentTimeMillis() - taskStartTime
        val taskWaitStartTime = System.currentTimeMillis()
        // When the budget is already spent, the request fails without waiting.
        if (waitTime < 0) throw InnerException(ResponseErr.Res.L2.Inner.WAIT_TIME_OUT, "loadAdOnline.timeout:$waitTime,$timeout")
        TraceUtil.traceStart(Trace.WAIT_CHANNELS)
        // A latch timeout is only logged; the pool is still read, so ads from channels that
        // finished in time can still be returned.
        if (!countDownLatch.await(waitTime, TimeUnit.MILLISECONDS)) {
            OverseasAdLoaderLogger.w(tag, "loadAdOnline.waitTasks.timeout:$waitTime", posId)
        }
        // Copies each list so that later writes by slow channel tasks do not change the record
        // that is reported.
        reqContext.getTaskRecord().putAll(taskRecord.mapValues { ArrayList(it.value) })
        TraceUtil.traceEnd(Trace.WAIT_CHANNELS)
        reqContext.getTimeStat()[TimeStat.LOAD] = System.currentTimeMillis() - taskWaitStartTime
        val getAdFromPoolStartTime = System.currentTimeMillis()
        try {
            // A destroy() during the wait stops the request before it takes ads out of the pool.
            verifyAdLoaderNotDestroyed()
            return getAdFromPool(reqContext)
        } finally {
            reqContext.getTimeStat()[TimeStat.POOL] = System.currentTimeMillis() - getAdFromPoolStartTime
            TraceUtil.traceEnd(Trace.LOAD_AD_ONLINE)
        }
    }

    /**
     * Delivers an error to the listener once the TimeoutChecker has claimed the callback.
     */
    private fun notifyError(
        reqContext: ReqContext?,
        reqAdParams: ReqNativeAdParams,
        resultInfo: ResultInfo,
        posIdInfoData: PosIdInfoData?,
    ) {
        // The ErrorResult is built on the calling thread, before any switch to the main thread.
        val errorResult = genErrorResult(reqContext, reqAdParams, resultInfo, posIdInfoData)
        val runnable = Runnable {
            try {
                listener?.onError(errorResult)
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(tag, "notifyError.err:", e, posId)
            }
        }
        // Posts to the main thread only when the caller asked for main-thread callbacks and this
        // is not already the main thread; otherwise the callback runs inline.
        if (reqAdParams.adCallbackThreadOn == AdCallbackThreadType.THREAD_MAIN && !CheckUtils.isOnMainThread()) {
            MainHandlerManager.getInstance().postRunnable(runnable)
        } else {
            runnable.run()
        }

    }

    /**
     * Fire-and-forget wrapper: failures, including a preload already running, are only logged.
     */
    private fun preLoadAdAsync(reqContext: ReqContext, verifyParams: Boolean = false) {
        AdLogUtils.d(tag, "preLoadAdAsync:${reqContext.getPosIdInfoData().adPosId}")
        ThreadPoolTool.executeNetTask {
            try {
                preLoadAdSync(reqContext, verifyParams)
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(tag, "preLoadAdAsync.err:${e.message}", posId)
            }
        }
    }

    /**
     * At most one preload runs at a time per posId, across all loader instances, through the
     * companion's preloadingMark. The flag is taken with a CAS and released in finally.
     */
    fun preLoadAdSync(reqContext: ReqContext, verifyParams: Boolean = false) {
        AdLogUtils.d(tag, "preLoadAdSync:${reqContext.getPosIdInfoData().adPosId},${preloadingMark[posId!!]?.get()}")
        // The non-null assertions rely on the init block having created the flag for this posId.
        if (preloadingMark[posId]!!.compareAndSet(false, true)) {
            try {
                // verifyParams = true means the caller has already verified, so the request check
                // is skipped.
                if (!verifyParams) verifyRequest(reqContext.getRequestAdParams())
                loadAdOnline(reqContext)
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(tag, "preLoadAdSync.err:${e.message}", posId)
                throw e
            } finally {
                // Since loadAdOnline returns right after dispatching, the flag is released before
                // the channel tasks finish.
                preloadingMark[posId]!!.set(false)
            }
        } else {
            // A concurrent preload for the same posId is rejected, not queued.
            throw InnerException(ResponseErr.Res.L2.Inner.REPEAT_PRELOAD_AD, "REPEAT_PRELOAD_AD")
        }
    }

    /**
     * Starts a background refill only when the strategy enables preRequestWhenLoadAd; errors are
     * only logged.
     */
    private fun preloadAdWhenAdLoad(reqContext: ReqContext) {
        AdLogUtils.d(
            tag,
            "preloadAdWhenAdLoad.preRequestWhenLoadAd:$posId,${reqContext.getPosIdInfoData().preRequestWhenLoadAd}"
        )
        if (reqContext.getPosIdInfoData().preRequestWhenLoadAd) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    preLoadAdSync(reqContext, true)
                } catch (e: Exception) {
                    OverseasAdLoaderLogger.w(tag, "preloadAdWhenAdLoad.err:${e.message}", posId)
                }
            }
        }
    }

    /**
     * Asynchronous main load. Exactly one of the success or error callbacks can be delivered
     * through the TimeoutChecker, and stats are always reported in the finally block.
     */
    open fun loadAd(dontUseThisParams: ReqNativeAdParams?) {
        // A null params object falls back to REQUEST_NORMAL; the type decides online or cache-only
        // loading below.
        val reqContext = genReqContext(dontUseThisParams, dontUseThisParams?.adRequestType ?: AdRequestType.REQUEST_NORMAL)
        AdLogUtils.delayAsyncLog {
            OverseasAdLoaderLogger.d(tag, "loadAd:$dontUseThisParams", posId)
        }
        val requestAdParams = reqContext.getRequestAdParams()
        // Hands the request start to a recorder as a tracked task on the context.
        reqContext.launchTrackedTask("AdRecorder.start") {
            AdLogUtils.d("AdRecorder", "start:$requestAdParams")
            it.startAdLoad(requestAdParams)
        }
        // Starts the timer before the worker is queued, so queueing delay counts against the
        // caller's timeout.
        val timeoutChecker = getAndStartTimeoutCheck(this, reqContext)
        // The request event is reported as a success at once; failures show up only in the result
        // stats.
        statReq(requestAdParams)
        ThreadPoolTool.executeNetTask {
            TraceUtil.traceStart(Trace.LOAD_AD)
            val startTime = reqContext.getStartTime()
            val timeStat = reqContext.getTimeStat()
            val taskRecord = reqContext.getTaskRecord()
            val adPoolReserveTime = CloudJsonConfigUtil.getAdPoolReserveTime(TIME_AD_POOL_RESERVE)
            var posIdInfoData: PosIdInfoData? = null
            var multipleAd: List<IMultipleAd>? = null
            var resultInfo: ResultInfo? = null
            var rankInfo = ""
            var taskFinishTime = 0L
            try {
                // START records how long the task waited in the queue before it began running.
                timeStat[TimeStat.START] = System.currentTimeMillis() - startTime
                val taskStartTime = System.currentTimeMillis()
                verifyAdLoaderNotDestroyed()
                verifyRequest(requestAdParams)
                posIdInfoData = getAndCheckStrategy(reqContext)
                timeStat[TimeStat.STRATEGY] = System.currentTimeMillis() - taskStartTime
                // Stored for loadAdOnline, which subtracts it from its wait time.
                reqContext.getExt()[ReqExt.POOL_RESERVE_TIME] = adPoolReserveTime
                var loadAdFromPoolResult: Pair<List<IMultipleAd>, String>
                // Only cache-only, normal and auto-display requests are loadable here; any other
                // type fails verification.
                loadAdFromPoolResult = when (requestAdParams.adRequestType) {
                    AdRequestType.REQUEST_ONLY_USE_CACHE -> loadAdFromCache(reqContext)
                    AdRequestType.REQUEST_NORMAL, AdRequestType.SDK_INTERNAL_REQUEST_AUTO_DISPLAY -> loadAdOnline(reqContext, true)!!
                    else -> throw VerifyException(
                        ResponseErr.Res.L2.Verify.ILLEGAL_REQUEST_TYPE,
                        "un-support type:${requestAdParams.adRequestType.value}"
                    )
                }
                val multipleAdList = loadAdFromPoolResult.first
                multipleAd = multipleAdList
                rankInfo = loadAdFromPoolResult.second
                var t = System.currentTimeMillis()
                // TRANSFORM, FILL_AD_INFO and NOTIFY_SUCCESS timings feed the recorder only;
                // genTimeStatMap leaves them out of the report.
                val ad = transformAd(reqContext, multipleAdList)
                timeStat[TimeStat.TRANSFORM] = System.currentTimeMillis() - t
                t = System.currentTimeMillis()
                fillInfoIntoAd(requestAdParams, multipleAdList)
                timeStat[TimeStat.FILL_AD_INFO] = System.currentTimeMillis() - t
                taskFinishTime = System.currentTimeMillis() - startTime
                t = System.currentTimeMillis()
                // Throws when the timer has already fired, the loader is destroyed or the listener
                // is null. In each case the ads are put back into the pool before control reaches
                // the catch below.
                timeoutChecker.notifySuccess(reqContext, multipleAdList, ad)
                timeStat[TimeStat.NOTIFY_SUCCESS] = System.currentTimeMillis() - t
                reqContext.launchTrackedTask("AdRecorder.success") {
                    AdLogUtils.d(
                        "AdRecorder",
                        "success:${reqContext.getRequestAdParams().reqId},adCnt=${multipleAdList.size},timeStat=$timeStat"
                    )
                    it.recordMainChainAdLoadSuccess(reqContext, multipleAdList, timeStat)
                }
                resultInfo = ResultInfo(ResponseErr.Res.L1.SUCCESS)
            } catch (e: Throwable) {
                // Catches Throwable, so errors thrown by channel code or by the subclass's
                // transformAd also end in an error callback.
                OverseasAdLoaderLogger.w(tag, "loadAd.err:", e, posId)
                if (e !is BaseException) {
                    EventReportUtils.reportException(requestAdParams, posId, ResponseErr.ExpFrom.FROM_RES, e)
                }
                if (rankInfo.isEmpty()) {
                    rankInfo = (e as? PoolException)?.rankInfo.orEmpty()
                }
                // Cleared so the stats never report ads that were not delivered.
                multipleAd = null
                resultInfo = genResultInfo(e)
                taskFinishTime = System.currentTimeMillis() - startTime
                reqContext.launchTrackedTask("AdRecorder.failure") {
                    AdLogUtils.d(
                        "AdRecorder",
                        "failure:${reqContext.getRequestAdParams().reqId},err=${e.message},timeStat=$timeStat"
                    )
                    it.recordMainChainAdLoadFailure(reqContext, e, timeStat)
                }
                // Does nothing if the timer or a failed notifySuccess already claimed the
                // callback, so the listener is never called twice.
                timeoutChecker.notifyError(reqContext, requestAdParams, resultInfo, posIdInfoData)
            } finally {
                OverseasAdLoaderLogger.i(tag, "loadAd.finally:", posId)
                TraceUtil.traceEnd(Trace.LOAD_AD)
                // When the task never reached a finish point, the duration is measured up to now.
                statRes(
                    requestAdParams,
                    posIdInfoData,
                    timeStat,
                    taskRecord,
                    multipleAd,
                    rankInfo,
                    resultInfo!!,
                    adPoolReserveTime,
                    if (taskFinishTime == 0L) System.currentTimeMillis() - startTime else taskFinishTime
                )
            }
        }
    }

    /**
     * 预加载广告
     */
    open fun preLoadAd(dontUseThisParams: ReqNativeAdParams?) {
        // Fills the pool for this placement without returning ads; the outcome is reported only
        // through statReq.
        val reqContext = genReqContext(dontUseThisParams, AdRequestType.REQUEST_PRELOAD)
        if (AdLogUtils.isAdLogOpen()) {
            OverseasAdLoaderLogger.d(tag, "preLoadAd:$dontUseThisParams", posId)
        }
        ThreadPoolTool.executeNetTask {
            var resultInfo: ResultInfo
            try {
                val posIdInfoData = getAndCheckStrategy(reqContext)
                // The strategy can forbid caller-started preloads even when loading is allowed.
                if (posIdInfoData.mediaPreRequest == PosIdInfoData.MediaPreRequest.DISABLE) throw StrategyException(ResponseErr.Res.L2.Strategy.STRATEGY_MEDIA_PRE_REQUEST_DISABLE)
                // verifyParams is false here, so the full request verification runs inside the
                // preload guard.
                preLoadAdSync(reqContext)
                resultInfo = ResultInfo(ResponseErr.Res.L1.SUCCESS)
            } catch (e: Exception) {
                if (AdLogUtils.isAdLogOpen()) {
                    OverseasAdLoaderLogger.d(tag, "preLoadAd.err:${e.message}", posId)
                }
                resultInfo = genResultInfo(e)
            }
            // Reports SUCCESS once the channel requests are dispatched, not when the ads arrive.
            statReq(reqContext.getRequestAdParams(), resultInfo)
        }
    }

    /**
     * 重新构建请求广告的相关参数，(部分)填充默认参数
     */
    private fun rebuildReqNativeParams(reqNativeAdParams: ReqNativeAdParams? = null, adReqType: AdRequestType): ReqNativeAdParams {
        // Without caller params, only the type and posId are set and the rest keeps the builder's
        // defaults.
        if (reqNativeAdParams == null) {
            return ReqNativeAdParams.Builder()
                .setAdRequestType(adReqType)
                .setPosId(posId)
                .build()
        }
        // For example, a caller asking for 2..5 ads on a loader that does not allow multiple ads
        // gets the range 1..1.
        val enableMultipleAd = allowToLoadMultiAds()
        val adCnt = if (enableMultipleAd) reqNativeAdParams.adCnt else 1
        val minAdCnt = if (enableMultipleAd) reqNativeAdParams.minAdCnt else 1
        // Always overrides the caller's type and posId with the loader's own values, and builds
        // the copy with a new request id.
        return reqNativeAdParams.newBuilderWithReqId()
            .setAdRequestType(adReqType)
            .setPosId(posId)
            .setRangeOfAdCount(minAdCnt, adCnt)
            .build()
    }

    private fun statReq(
        requestAdParams: ReqNativeAdParams,
        resultInfo: ResultInfo = ResultInfo(ResponseErr.Res.L1.SUCCESS),
    ) {
        EventReportUtils.reportReq(posId, requestAdParams, resultInfo)
    }

    /**
     * Builds the result report, adding a per-channel trace when the pool was empty and SDK info
     * when it can be read.
     */
    private fun statRes(
        requestAdParams: ReqNativeAdParams,
        posIdInfoData: PosIdInfoData?,
        timeStat: Map<String, Long>,
        taskRecord: Map<String, List<BaseChannelLoaderPro.LoaderRecord>>,
        ad: List<IMultipleAd>? = null,
        rankInfo: String,
        resultInfo: ResultInfo,
        adPoolReserveTime: Int,
        dur: Long,
    ) {
        AdLogUtils.delayAsyncLog {
            OverseasAdLoaderLogger.d(
                tag,
                "statRes:requestAdParams=$requestAdParams,posIdInfoData=$posIdInfoData,timeStat=$timeStat,taskRecord=$taskRecord,resultInfo=$resultInfo,dur=$dur,ad=$ad,rankInfo=$rankInfo",
                posId
            )
        }
        val realTimeStat = genTimeStatMap(dur, timeStat)
        val recordMsg = try {
            // The per-channel trace is built only for an empty pool after loading. Each entry has
            // the form channel:lastNode:totalDur:code+rawCode, joined by "|", for example
            // "3:LOAD:850:2001+-1".
            if (resultInfo.code == ResponseErr.Res.L1.POOL_ERROR.value && resultInfo.rawCode == ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY.value) taskRecord.entries.joinToString(separator = "|") { (channel, records) ->
                val recordDur = records.sumOf { it.dur }
                val lastOperate = records.lastOrNull()?.node?.name.orEmpty()
                val lastCode = if (records.isEmpty()) "" else "${records.last().exception?.code}+${records.last().exception?.rawCode}"
                "$channel:$lastOperate:$recordDur:$lastCode"
            } else null
        } catch (e: Exception) {
            OverseasAdLoaderLogger.w(tag, "getTaskRecordMsg error:${e.message}", e, posId)
            null
        }
        // A failure to read the SDK info map is logged and the report is sent without it.
        val adSdkInfo: Map<String, String>? = try {
            ADSKITHelper.getADSKitInfoMap()
        } catch (e: Exception) {
            AdLogUtils.d(tag, "getADSKitInfoMap exception = ${e.message}")
            null
        }
        EventReportUtils.reportRes(
            posId,
            requestAdParams,
            posIdInfoData,
            realTimeStat,
            ad,
            rankInfo,
            resultInfo,
            recordMsg,
            adPoolReserveTime,
            IVTSDKInitializer.getIvtInitStateInfo(),
            adSdkInfo,
        )
    }

    /**
     * Cancellation check used before loading, before the pool read and before the success
     * callback.
     */
    private fun verifyAdLoaderNotDestroyed() {
        if (adLoaderIsDestroyed) throw UserCancelException(ResponseErr.Res.L2.UserCannel.AD_LOADER_DESTROYED)
    }

    /**
     * A destroyed or listener-less loader cannot deliver a success, so
     * TimeoutChecker.notifySuccess puts the ads back into the pool.
     */
    private fun verifyHasCallbackAListener() {
        if (listener == null) throw UserCancelException(ResponseErr.Res.L2.UserCannel.AD_LOADER_CALLBACK_LISTENER_NULL)
    }

    /**
     * Hard checks throw in order: SDK init started, not sell mode, posId present, then a valid ad
     * count range. The last three checks only log.
     */
    private fun verifyRequest(requestAdParams: ReqNativeAdParams) {
        if (!AdInitCallbacks.getHasStartInit()) throw VerifyException(ResponseErr.Res.L2.Verify.SDK_NOT_INIT)
        if (SellModeWithCloudConfigUtil.checkIsSellMode(context)) throw VerifyException(ResponseErr.Res.L2.Verify.SELL_MODE)
        if (TextUtils.isEmpty(posId)) throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_POS_ID, posId.toString())
        // The count range must satisfy 1 <= minAdCnt <= adCnt, e.g. min 0 or min 3 with max 2 is
        // rejected.
        if (requestAdParams.minAdCnt <= 0) throw VerifyException(
            ResponseErr.Res.L2.Verify.ERROR_ZERO_OF_MIN_AD_CNT,
            "min:${requestAdParams.minAdCnt},max:${requestAdParams.adCnt}"
        )
        if (requestAdParams.minAdCnt > requestAdParams.adCnt) throw VerifyException(
            ResponseErr.Res.L2.Verify.ERROR_MIN_AD_CNT_MORE_THAN_MAX_AD_CNT,
            "min:${requestAdParams.minAdCnt},max:${requestAdParams.adCnt}"
        )
        if (TextUtils.isEmpty(requestAdParams.mediaReqId)) OverseasAdLoaderLogger.w(
            tag,
            "verifyRequestStyle.mediaReqId is null:${requestAdParams.mediaReqId}",
            posId
        )
        if (TextUtils.isEmpty(requestAdParams.getMediaTransparencyString())) OverseasAdLoaderLogger.w(
            tag,
            "verifyRequestStyle.mediaTransparency is null:${requestAdParams.getMediaTransparencyString()}",
            posId
        )
        if (requestAdParams.getTimeout() < 0) OverseasAdLoaderLogger.w(
            tag,
            "verifyRequestStyle.timeout<0:${requestAdParams.getTimeout()}",
            posId
        )
    }

    /**
     * 校验策略中是否存在支持当前广告位类型的渠道
     */
    @Throws(StrategyException::class)
    private fun verifyRequestStyle(requestAdParams: ReqNativeAdParams, posIdInfoData: PosIdInfoData) {
        // A subclass that declares no placement types can never load.
        val expectTypes = posType
        if (expectTypes.isEmpty()) {
            // 未声明支持的广告位类型
            throw StrategyException(ResponseErr.Res.L2.Strategy.UN_SUPPORT_POS_TYPE)
        }
        // Throws when no channel in the strategy serves a supported type; the first expected
        // type's value goes with the exception.
        if (filterChannelPosInfos(posIdInfoData, expectTypes).isEmpty()) {
            throw StrategyException(
                ResponseErr.Res.L2.Strategy.UN_SUPPORT_POS_TYPE,
                "expected:${expectTypes},actual:${posIdInfoData.channelPosInfoDataList}",
                expectTypes[0].value
            )
        }
    }

    /**
     * Later steps of loads already running see the flag and stop. Their ads are returned to the
     * pool instead of being delivered.
     */
    fun destroy() {
        listener = null
        adLoaderIsDestroyed = true
    }

    companion object {
        /**
         * Passed to CloudJsonConfigUtil.getAdPoolReserveTime, which gives the milliseconds
         * loadAdOnline keeps back for the pool read.
         */
        const val TIME_AD_POOL_RESERVE = 20
        /**
         * Shared by all loader instances in the process, keyed by posId. Entries are created in
         * init and never removed here.
         */
        val preloadingMark = ConcurrentHashMap<String, AtomicBoolean>()

        /**
         * Counts down only while slots remain and logs any exception, so extra or failing releases
         * cannot throw into a channel task.
         */
        fun safeCountDown(tag: String, posId: String?, countDownLatch: CountDownLatch) {
            try {
                if (countDownLatch.count > 0L) {
                    countDownLatch.countDown()
                }
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(tag, "safeCountDown.err:", e, posId)
            }
        }

        /**
         * Keys for values in ReqContext.getExt() that are passed between loadAd and loadAdOnline.
         */
        object ReqExt {
            const val POOL_RESERVE_TIME = "poolReserveTime"
        }

        /**
         * Keys for ReqContext.getTimeStat(); each value is a duration in milliseconds.
         */
        object TimeStat {
            const val START = "startCostTime"
            const val STRATEGY = "stgCostTime"
            const val CHANNELS = "channelsCostTime"
            const val TRANSFORM = "transform"
            const val FILL_AD_INFO = "fill_ad_info"
            const val NOTIFY_SUCCESS = "notify_success"
            const val LOAD = "reqCostTime"
            const val POOL = "poolCostTime"
        }

        /**
         * Section names for TraceUtil; EXEC_CHANNEL is a prefix, followed by the channel tag and
         * repeat index.
         */
        object Trace {
            const val LOAD_AD = "loadAd"
            const val GET_AND_CHECK_STG = "getAndCheckStrategy"
            const val GET_AD_FROM_POOL = "getAdFromPool"
            const val LOAD_AD_ONLINE = "loadAdOnline"
            const val EXEC_CHANNEL = "execChannel:"
            const val WAIT_CHANNELS = "waitChannels"
        }
    }

    /**
     * Builds the subclass's ad object from the pooled ads; it runs before the success callback and
     * its exceptions fail the request.
     */
    abstract fun transformAd(reqContext: ReqContext, multipleAdList: List<IMultipleAd>): AD

    open fun synchronousPullStrategy() = true

    /**
     * Lets the timeout timer and the load worker compete for the single callback of one request.
     */
    private class TimeoutChecker<LISTENER : IBaseAdListener, AD>(val adLoader: BaseAdLoaderPro<LISTENER, AD>, val startTime: Long, val reqTimeout: Long) {
        /**
         * Set by whichever of notifyError or notifySuccess runs first; it is never reset.
         */
        val loadAdTimeout = AtomicBoolean(false)
        val posId = adLoader.posId

        fun notifyError(
            reqContext: ReqContext?,
            reqAdParams: ReqNativeAdParams,
            resultInfo: ResultInfo,
            posIdInfoData: PosIdInfoData?,
        ) {
            // Only the first caller reaches the listener; later errors are only logged.
            if (loadAdTimeout.compareAndSet(false, true)) {
                OverseasAdLoaderLogger.w(adLoader.tag, "timeoutChecker.notifyError: $resultInfo", posId)
                adLoader.notifyError(reqContext, reqAdParams, resultInfo, posIdInfoData)
            } else {
                OverseasAdLoaderLogger.d(adLoader.tag, "timeoutChecker.notifyError.called:", posId)
            }
        }

        /**
         * 已回调过结果时抛出超时异常，失败时把广告放回广告池
         */
        fun notifySuccess(
            reqContext: ReqContext,
            multipleAd: List<IMultipleAd>,
            ad: AD,
        ) {
            try {
                // Losing the race means the timeout error has already been delivered, so this
                // result is turned into a timeout exception.
                if (!loadAdTimeout.compareAndSet(false, true)) throw adLoader.genMediaRequestTimeoutException(
                    reqTimeout,
                    System.currentTimeMillis() - startTime
                )
                // These checks run after the flag is claimed, so if either fails, no callback
                // reaches the listener.
                adLoader.verifyAdLoaderNotDestroyed()
                adLoader.verifyHasCallbackAListener()
                OverseasAdLoaderLogger.d(adLoader.tag, "timeoutChecker.notifySuccess:", posId)
                adLoader.notifySuccess(reqContext.getRequestAdParams(), ad)
            } catch (e: Exception) {
                OverseasAdLoaderLogger.w(adLoader.tag, "timeoutChecker.notifySuccess.throwErr:${e.message}", posId)
                // Any failure returns the ads to the pool for later requests; a failure while
                // returning them is only logged.
                try {
                    adLoader.addAdIntoPool(reqContext.getPosIdInfoData(), multipleAd)
                } catch (e: Exception) {
                    OverseasAdLoaderLogger.w(adLoader.tag, "addAdIntoPool.err:${e.message}", posId)
                }
                // Rethrown so loadAd records the failure in its stats and recorder.
                throw e
            }
        }
    }
}
