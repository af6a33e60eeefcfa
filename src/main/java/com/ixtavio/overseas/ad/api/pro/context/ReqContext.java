/*
 * Holds the state of one ad load that its loaders share: the app's params, a start time taken at
 * construction, a strategy fetched on first use, and concurrent maps of channel errors, stage
 * times, task records and extra values. getTimeout reads the strategy only after getPosIdInfoData
 * has fetched it, so a call made earlier uses the app's timeout alone. Side work goes to
 * TrackedTasks.
 */
package com.ixtavio.overseas.ad.api.pro.context;

import android.text.TextUtils;

import com.ixtavio.overseas.ad.api.AdInitCallbacks;
import com.ixtavio.overseas.ad.api.inspect.record.AdRecorder;
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro;
import com.ixtavio.overseas.ad.api.pro.exception.BaseException;
import com.ixtavio.overseas.ad.api.pro.exception.StrategyException;
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams;
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader;
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One load's state: its params, its strategy (fetched once), start time, stage times,
 * channel records and errors.
 */
public class ReqContext {
    /** Load timeout in ms when neither the app nor the strategy gives one. */
    public static final long DEFAULT_TIMEOUT = 5000L;

    private final ReqNativeAdParams requestAdParams;
    /**
     * Taken at construction, so remaining time counts from when the context was built.
     */
    private final long startTime = System.currentTimeMillis();
    private volatile PosIdInfoData posIdInfoData;
    private volatile boolean strategyFetched;
    /**
     * ConcurrentHashMap, so a null key or value throws.
     */
    private final Map<Integer, BaseException> channelLoadErrRecord = new ConcurrentHashMap<>();
    private final Map<String, Long> timeStat = new ConcurrentHashMap<>();
    private final Map<String, List<BaseChannelLoaderPro.LoaderRecord>> taskRecord = new ConcurrentHashMap<>();
    private final Map<String, Object> ext = new ConcurrentHashMap<>();

    public ReqContext(ReqNativeAdParams requestAdParams) {
        this.requestAdParams = requestAdParams;
    }

    public ReqNativeAdParams getRequestAdParams() {
        return requestAdParams;
    }

    /**
     * The posId's strategy, fetched once per load: the first call gets NO_STRATEGY when there is
     * none; later calls answer what that fetch gave, or null, and ask the server nothing. A load
     * that cannot run (SDK not started, no posId) fetches nothing and holds null.
     */
    public PosIdInfoData getPosIdInfoData() throws StrategyException {
        String posId = requestAdParams.getPosId();
        // While init has not started or posId is empty, nothing is marked, so a later call made
        // after init can still fetch.
        if (!strategyFetched && AdInitCallbacks.getHasStartInit() && !TextUtils.isEmpty(posId)) {
            // Set before the fetch, so a fetch that throws is not retried; later calls then return
            // null.
            strategyFetched = true;
            posIdInfoData = AdStrategyLoader.getInstance().getPosIdInfoDataNew(posId);
        }
        return posIdInfoData;
    }

    public long getStartTime() {
        return startTime;
    }

    /** The smaller positive of the app's and the strategy's timeouts, else DEFAULT_TIMEOUT. */
    public long getTimeout() {
        long timeout = requestAdParams.getTimeout();
        // Before the strategy is fetched, posIdInfoData is null and only the app's timeout counts.
        long strategyTimeout = posIdInfoData == null ? 0 : posIdInfoData.getRealRequestTimeout();
        // App 3000 with strategy 2000 gives 2000; app 0 with strategy 2000 gives 2000; both 0 give
        // 5000.
        if (timeout > 0 && strategyTimeout > 0) return Math.min(timeout, strategyTimeout);
        if (timeout > 0) return timeout;
        return strategyTimeout > 0 ? strategyTimeout : DEFAULT_TIMEOUT;
    }

    public long getRemainingTime() {
        // Goes negative once the timeout has passed: a 5000 timeout after 6200 ms gives -1200.
        return getTimeout() - (System.currentTimeMillis() - startTime);
    }

    public Map<Integer, BaseException> getChannelLoadErrRecord() {
        return channelLoadErrRecord;
    }

    public Map<String, Long> getTimeStat() {
        return timeStat;
    }

    public Map<String, List<BaseChannelLoaderPro.LoaderRecord>> getTaskRecord() {
        return taskRecord;
    }

    public Map<String, Object> getExt() {
        return ext;
    }

    public void launchTrackedTask(String name, Function1<? super AdRecorder, Unit> block) {
        // Adapts the Kotlin lambda to a Runnable; block runs later on the TrackedTasks thread with
        // AdRecorder.INSTANCE.
        TrackedTasks.INSTANCE.launch(name, () -> block.invoke(AdRecorder.INSTANCE));
    }
}
