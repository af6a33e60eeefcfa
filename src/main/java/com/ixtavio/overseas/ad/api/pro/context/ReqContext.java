package com.ixtavio.overseas.ad.api.pro.context;

import com.ixtavio.overseas.ad.api.inspect.record.AdRecorder;
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro;
import com.ixtavio.overseas.ad.api.pro.exception.BaseException;
import com.ixtavio.overseas.ad.api.pro.exception.StrategyException;
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr;
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams;
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader;
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * One load's state: its params, its strategy (fetched on first use), start time, stage times,
 * channel records and errors.
 */
public class ReqContext {
    /** Load timeout in ms when neither the app nor the strategy gives one. */
    public static final long DEFAULT_TIMEOUT = 5000L;

    private final ReqNativeAdParams requestAdParams;
    private final long startTime = System.currentTimeMillis();
    private volatile PosIdInfoData posIdInfoData;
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

    /** The posId's strategy; NO_STRATEGY when there is none. */
    public PosIdInfoData getPosIdInfoData() throws StrategyException {
        if (posIdInfoData == null) {
            String posId = requestAdParams.getPosId();
            if (posId == null) {
                throw new StrategyException(ResponseErr.Res.L2.Strategy.NO_STRATEGY, "posId is null", ResponseErr.Res.L2.Strategy.NO_STRATEGY.getValue());
            }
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
        long strategyTimeout = posIdInfoData == null ? 0 : posIdInfoData.getRealRequestTimeout();
        if (timeout > 0 && strategyTimeout > 0) return Math.min(timeout, strategyTimeout);
        if (timeout > 0) return timeout;
        return strategyTimeout > 0 ? strategyTimeout : DEFAULT_TIMEOUT;
    }

    public long getRemainingTime() {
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
        TrackedTasks.INSTANCE.launch(name, () -> block.invoke(AdRecorder.INSTANCE));
    }
}
