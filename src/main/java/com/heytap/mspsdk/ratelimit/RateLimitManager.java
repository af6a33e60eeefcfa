/*
 * Decides whether a call to a module, tag and method may proceed, using a sliding log of accepted
 * call timestamps for each method, held in memory and mirrored to per-process shared preferences.
 * Strategies are registered per module and tag. allowInvokeCode finds the strategy and asks it for
 * the method's config. It then loads or creates the method's timestamp list, checks the minimum
 * gap, drops expired entries and compares the remaining count with the limit. Any change to a list
 * sets a shared dirty flag; at most every 30 seconds the whole map is written out on a background
 * thread. Each save is followed by a sweep, run at most once every two days, that deletes stored
 * lists whose newest entry is over two days old.
 */
package com.heytap.mspsdk.ratelimit;

import android.content.Context;
import android.text.TextUtils;

import com.heytap.mspsdk.core.SdkRunTime;
import com.heytap.mspsdk.executor.ThreadExecutor;
import com.heytap.mspsdk.log.MspLog;
import com.heytap.mspsdk.util.SharedPreferencesHelper;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Rate Limit Manager.
 *
 */
public class RateLimitManager {
    protected static final String TAG = "RateLimitManager";
    /**
     * Static monitor that guards only the first creation of each timestamp list, so two threads
     * cannot each load from preferences and install separate lists for one key.
     */
    private static final Object lock = new Object();

    // 限流策略、可接收客户端配置的updateRateLimitStrategy更新
    private final Map<String, RateLimitStrategy> rateLimitStrategyMap = new ConcurrentHashMap<>();
    // 当前调用队列、存对应模块、对应方法、调用的时间戳
    private final Map<String, LinkedList<Long>> ipcInvokeTimeQueueMap = new ConcurrentHashMap<>();

    /**
     * One flag shared by all keys, set on every insert or eviction and cleared only when a save is
     * started.
     */
    private volatile boolean updateSp = false; // 队列有更新
    /**
     * Starts at 0, so the first dirty call in a process always triggers a save.
     */
    private volatile long saveToSpTime; // 上次存储sp时间

    /**
     * Lazy holder idiom: class initialisation creates the instance thread-safely on first call.
     */
    public static RateLimitManager getInstance() {
        return RateLimitManagerHolder.INSTANCE;
    }

    private static class RateLimitManagerHolder {
        private static final RateLimitManager INSTANCE = new RateLimitManager();
    }

    private RateLimitManager() {
    }

    /**
     * updateRateLimitStrategy
     *
     * @param module            module
     * @param tag               tag
     * @param rateLimitStrategy rateLimitStrategy
     */
    public void updateRateLimitStrategy(Class<?> module, String tag, RateLimitStrategy rateLimitStrategy) {
        // Null module or tag is ignored, so no strategy is ever stored under the "default" key
        // that getKey would give.
        if (module == null || tag == null) {
            return;
        }
        // A null strategy removes the current one, so the module's methods stop being limited.
        if (rateLimitStrategy == null) {
            removeRateLimitStrategy(module, tag);
            return;
        }
        String rateLimitStrategyMapKey = RateLimitUtil.getKey(module, tag);
        // Replaces any earlier strategy for the same module, tag and process; existing timestamp
        // lists are kept and reused.
        rateLimitStrategyMap.put(rateLimitStrategyMapKey, rateLimitStrategy);
        MspLog.v(TAG, "update RateLimit:" + rateLimitStrategyMapKey);
    }

    /**
     * removeRateLimitStrategy
     *
     * @param module module
     * @param tag    tag
     */
    public void removeRateLimitStrategy(Class<?> module, String tag) {
        if (module == null || tag == null) {
            return;
        }
        String rateLimitStrategyMapKey = RateLimitUtil.getKey(module, tag);
        rateLimitStrategyMap.remove(rateLimitStrategyMapKey);
        MspLog.v(TAG, "remove RateLimit:" + rateLimitStrategyMapKey);
    }

    /**
     * allowInvokeCode
     *
     * @param module   module
     * @param tag      tag
     * @param methodId methodId
     */
    public int allowInvokeCode(Class<?> module, String tag, int methodId) {
        // Null module or tag gives the "default" key, under which updateRateLimitStrategy never
        // stores anything, so such calls are always allowed.
        String rateLimitStrategyMapKey = RateLimitUtil.getKey(module, tag);
        RateLimitStrategy rateLimitStrategy = rateLimitStrategyMap.get(rateLimitStrategyMapKey);
        // 没有限流策略、该方法无需进行流控
        if (rateLimitStrategy == null) {
            return RateLimitUtil.ALLOW_INVOKE_CODE_NORMAL;
        }
        RateLimitConfig rateLimitConfig = rateLimitStrategy.getRateLimitConfig(methodId);
        // 无配置、无需进行流控
        if (rateLimitConfig == null) {
            return RateLimitUtil.ALLOW_INVOKE_CODE_NORMAL;
        }
        // A window or call limit at or below zero, or a negative interval, is treated as a caller
        // error and the call is refused rather than let through unlimited.
        if (rateLimitConfig.getMaxCalls() <= 0
                || rateLimitConfig.getTimeWindowSeconds() <= 0
                || rateLimitConfig.getCallIntervalSeconds() < 0) {
            MspLog.e(TAG, "not_allow_invoke because of illegal_argument, config = "
                    + rateLimitConfig + ", rateLimitStrategyMapKey = " + rateLimitStrategyMapKey);
            return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT;
        }
        // Adds the method id, e.g. module com.example.Foo, tag "t", id 3 in process p gives
        // "com.example.Foo?@?t?@?3?@?p"; the same string is the preference key.
        String ipcInvokeTimeQueueMapKey = RateLimitUtil.getKey(module, tag, methodId);
        LinkedList<Long> ipcInvokeTimeQueue = ipcInvokeTimeQueueMap.get(ipcInvokeTimeQueueMapKey); // 进程被杀会导致队列丢失、通过sp做本地存储
        // Double-checked creation: the unlocked get is the fast path, and the recheck under the
        // lock keeps exactly one list per key, restored from preferences if an earlier process
        // saved one.
        if (ipcInvokeTimeQueue == null) {
            synchronized (lock) {
                ipcInvokeTimeQueue = ipcInvokeTimeQueueMap.get(ipcInvokeTimeQueueMapKey);
                if (ipcInvokeTimeQueue == null) {
                    ipcInvokeTimeQueue = getIpcInvokeTimeQueueFromSp(ipcInvokeTimeQueueMapKey);
                    if (ipcInvokeTimeQueue == null) {
                        ipcInvokeTimeQueue = new LinkedList<>();
                    }
                    ipcInvokeTimeQueueMap.put(ipcInvokeTimeQueueMapKey, ipcInvokeTimeQueue);
                }
            }
        }
        long currentTime = System.currentTimeMillis();
        MspLog.d(TAG, "key:" + ipcInvokeTimeQueueMapKey
                + " ipcInvokeTimeQueueMap size = " + ipcInvokeTimeQueueMap.size()
                + " from save sp = " + (currentTime - saveToSpTime));
        try {
            // Every read and write of the list happens under its own monitor; the save task locks
            // the same object while serialising it.
            synchronized (ipcInvokeTimeQueue) {
                // The outer loop repeats only after dropping a null tail; every other path
                // returns.
                while (true) {
                    if (!ipcInvokeTimeQueue.isEmpty()) {
                        // 约定每次调用的最小时间间隔、在调用的时候要进行限制
                        Long lastRecord = ipcInvokeTimeQueue.peekLast();
                        if (lastRecord == null) {
                            ipcInvokeTimeQueue.pollLast();
                            continue;
                        }
                        // With a 2 s interval and the last call at 7000 ms, a call at 9000 ms (gap
                        // 2000) is refused because the test uses <=, while 9001 ms passes. A last
                        // entry later than now gives a negative gap and is also refused.
                        if (rateLimitConfig.getCallIntervalSeconds() > 0
                                && currentTime - lastRecord <= rateLimitConfig.getCallIntervalSeconds() * 1000L) {
                            MspLog.e(TAG, "not_allow_invoke because of less_than_interval, config = " + rateLimitConfig
                                    + ", ipcInvokeTimeQueueMapKey = " + ipcInvokeTimeQueueMapKey);
                            return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_LESS_THAN_INTERVAL;
                        }
                    }
                    // Evicts from the head, where the oldest entries sit, because new ones are
                    // always appended at the tail.
                    while (true) {
                        if (!ipcInvokeTimeQueue.isEmpty()) {
                            // 检查头部过期数据并删除
                            Long firstRecord = ipcInvokeTimeQueue.peekFirst();
                            if (firstRecord == null) {
                                ipcInvokeTimeQueue.poll();
                                continue;
                            }
                            // 头部记录仍在时间窗口内且时间戳有效则保留
                            if (currentTime - firstRecord < rateLimitConfig.getTimeWindowSeconds() * 1000L
                                    && firstRecord <= currentTime) {
                                break;
                            }
                            ipcInvokeTimeQueue.poll();
                            // Evictions also mark the data dirty so the shorter list gets saved.
                            updateSp = true;
                            MspLog.d(TAG, "poll invalid record:" + firstRecord + ", diff = " + (currentTime - firstRecord)
                                    + ", currentTime = " + currentTime);
                        } else {
                            break;
                        }
                    }
                    // 检查当前时间范围内数据的数量
                    if (ipcInvokeTimeQueue.size() < rateLimitConfig.getMaxCalls()) {
                        // 插入
                        ipcInvokeTimeQueue.offer(currentTime);
                        // Reached only when fewer than maxCalls live entries remain, e.g. two of
                        // three; the new timestamp then counts against later calls in the window.
                        updateSp = true;
                        MspLog.d(TAG, "offer, queue = " + ipcInvokeTimeQueue
                                + ", ipcInvokeTimeQueueMap keys = " + ipcInvokeTimeQueueMap.keySet());
                        return RateLimitUtil.ALLOW_INVOKE_CODE_NORMAL;
                    } else {
                        // 拒绝
                        MspLog.e(TAG, "not_allow_invoke because of time_window_not_allow "
                                + "queue = " + ipcInvokeTimeQueue
                                + ", config = " + rateLimitConfig
                                + ", ipcInvokeTimeQueueMapKey = " + ipcInvokeTimeQueueMapKey
                                + ", has already call " + ipcInvokeTimeQueue.size()
                                + " times in " + rateLimitConfig.getTimeWindowSeconds() + " seconds before");
                        // Refused calls are not recorded, so they neither extend the window nor
                        // use up a slot.
                        return RateLimitUtil.NOT_ALLOW_INVOKE_CODE_TIME_WINDOW_NOT_ALLOWED;
                    }
                }
            }
        } finally {
            // 结束前、进行缓存Sp
            if (updateSp && currentTime - saveToSpTime >= RateLimitUtil.SAVE_TO_SP_MIN_INTERVAL) {
                // Runs on every return path, including refusals. A save starts only when the flag
                // is set and 30 s have passed since the last one; a dirty call 25 s after a save
                // leaves the flag set for a later call.
                MspLog.d(TAG, "saveIpcInvokeTimeQueueMapToSp");
                saveIpcInvokeTimeQueueMapToSp();
                // Flag and time are reset before the background save runs; changes made in the
                // meantime set the flag again.
                updateSp = false;
                saveToSpTime = currentTime;

                deleteRemoteTimeDataFromSp(); // 清除 不存在更新
            }
        }
    }

    /**
     * deleteRemoteTimeDataFromSp
     */
    public void deleteRemoteTimeDataFromSp() {
        // 判断是否执行过
        long currentTimeMillis = System.currentTimeMillis();
        // A missing or unreadable stamp reads as 0, so the sweep counts as due. The new stamp is
        // written before the sweep is queued, so calls within the next two days skip it even if
        // the sweep fails.
        if (currentTimeMillis - getClearUpTimeFromSp() > RateLimitUtil.DELETE_INTERVAL) {
            saveClearUpTimeToSp(currentTimeMillis);
            deleteRemoteTimeDataFromSpInner();
        }
    }

    /**
     * deleteRemoteTimeDataFromSpInner
     */
    private void deleteRemoteTimeDataFromSpInner() {
        // Runs on the executor so the caller does not wait for a full scan of the preference file.
        ThreadExecutor.getInstance().execute(() -> {
            try {
                Context context = SdkRunTime.getInstance().getContext();
                if (context == null) {
                    MspLog.e(TAG, "Context is null, cannot get clear_remote_data from sp");
                    return;
                }
                // The file name carries the process name, so each process keeps and cleans only
                // its own file.
                SharedPreferencesHelper sp = new SharedPreferencesHelper(
                        context, RateLimitUtil.spliceProcessNameToStr(
                        RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE);
                Map<String, Object> data = sp.getAll();
                if (data == null || data.isEmpty()) {
                    return;
                }
                boolean hasChanged = false;
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Only string values are read as stored lists, and the clear-up key is skipped
                    // by name.
                    if (!TextUtils.isEmpty(key)
                            && !key.equals(RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME))
                            && value instanceof String) {
                        LinkedList<Long> linkedList = RateLimitUtil.stringToQueue(
                                (String) value, RateLimitUtil.SEPARATOR_COMMA);
                        if (!RateLimitUtil.isEmpty(linkedList)) {
                            Long last = linkedList.peekLast();
                            if (last != null) {
                                // The tail is the newest recorded call; if even it is more than
                                // two days old, the whole key is removed.
                                if (System.currentTimeMillis() - last > RateLimitUtil.DELETE_INTERVAL) {
                                    sp.removeValue(key);
                                    hasChanged = true;
                                }
                            }
                        }
                    }
                }
                if (hasChanged) {
                    sp.apply();
                }
            } catch (Exception e) {
                MspLog.e(TAG, e);
            }
        });
    }

    /**
     * Returns 0 when there is no context, no stored stamp or a read error, which makes the sweep
     * due.
     */
    private long getClearUpTimeFromSp() {
        Context context = SdkRunTime.getInstance().getContext();
        if (context == null) {
            MspLog.e(TAG, "Context is null, cannot get clear_up_time from sp");
            return 0L;
        }
        try {
            SharedPreferencesHelper sp = new SharedPreferencesHelper(
                    context, RateLimitUtil.spliceProcessNameToStr(
                    RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE);
            return sp.getValue(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME, 0L);
        } catch (Exception e) {
            MspLog.e(TAG, e);
        }
        return 0L;
    }

    /**
     * Failures are only logged, so the next check still sees the old stamp and runs the sweep
     * again.
     */
    private void saveClearUpTimeToSp(long clearUpTime) {
        Context context = SdkRunTime.getInstance().getContext();
        if (context == null) {
            MspLog.e(TAG, "Context is null, cannot save clear_up_time to sp");
            return;
        }
        try {
            SharedPreferencesHelper sp = new SharedPreferencesHelper(
                    context, RateLimitUtil.spliceProcessNameToStr(
                    RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE);
            sp.putValue(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME, clearUpTime);
            sp.apply();
        } catch (Exception e) {
            MspLog.e(TAG, e);
        }
    }

    /**
     * saveIpcInvokeTimeQueueMapToSp
     */
    private void saveIpcInvokeTimeQueueMapToSp() {
        // Serialises every in-memory list, not only the changed one. An empty list is stored as an
        // empty string, which reads back as null and becomes a fresh empty list.
        ThreadExecutor.getInstance().execute(() -> {
            try {
                Context context = SdkRunTime.getInstance().getContext();
                if (context == null) {
                    MspLog.e(TAG, "Context is null, cannot save ipc_invoke_time_queue_map to sp");
                    return;
                }
                SharedPreferencesHelper sp = new SharedPreferencesHelper(
                        context, RateLimitUtil.spliceProcessNameToStr(
                        RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE);
                for (Map.Entry<String, LinkedList<Long>> entry : ipcInvokeTimeQueueMap.entrySet()) {
                    String key = entry.getKey();
                    LinkedList<Long> value = entry.getValue();
                    String saveValue;
                    synchronized (value) { // queue && List 也进行了同步
                        saveValue = RateLimitUtil.queueToString(value, RateLimitUtil.SEPARATOR_COMMA);
                    }
                    sp.putValue(key, saveValue);
                }
                sp.apply();
            } catch (Exception e) {
                MspLog.e(TAG, e);
            }
        });
    }

    /**
     * Returns null for an empty key, a missing context, no stored value or an error. Stored items
     * that fail to parse come back as 0 and are evicted on the first check.
     */
    private LinkedList<Long> getIpcInvokeTimeQueueFromSp(String ipcInvokeTimeQueueMapKey) {
        if (TextUtils.isEmpty(ipcInvokeTimeQueueMapKey)) {
            return null;
        }
        try {
            Context context = SdkRunTime.getInstance().getContext();
            if (context == null) {
                MspLog.e(TAG, "Context is null, cannot get ipc_invoke_time_queue from sp");
                return null;
            }
            SharedPreferencesHelper sp = new SharedPreferencesHelper(
                    context, RateLimitUtil.spliceProcessNameToStr(
                    RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE);
            String saveString = sp.getValue(ipcInvokeTimeQueueMapKey, "");
            return RateLimitUtil.stringToQueue(saveString, RateLimitUtil.SEPARATOR_COMMA);
        } catch (Exception e) {
            MspLog.e(TAG, e);
        }
        return null;
    }
}
