/*
 * Supplies the result codes, storage names and intervals the rate-limit manager uses. Its helpers
 * build process-scoped keys, convert timestamp lists to and from separator-joined strings, parse
 * numbers leniently and read the current process name. Keys and the preference file name both end
 * in the process name, so each process keeps separate limits and storage.
 */
package com.heytap.mspsdk.ratelimit;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.heytap.mspsdk.core.SdkRunTime;
import com.heytap.mspsdk.log.MspLog;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Rate Limit Utils.
 *
 */
public class RateLimitUtil {
    private static final String TAG = "RateLimitUtil";

    public static final int ALLOW_INVOKE_CODE_NORMAL = 0; // 未被限流
    public static final int NOT_ALLOW_INVOKE_CODE_LESS_THAN_INTERVAL = -1; // 违反时间间隔
    public static final int NOT_ALLOW_INVOKE_CODE_TIME_WINDOW_NOT_ALLOWED = -2; // 时间窗口内禁止调用
    public static final int NOT_ALLOW_INVOKE_CODE_ILLEGAL_ARGUMENT = -3; // 参数错误

    /**
     * Both getKey overloads return this for a null module or tag, and the three-part one also for
     * a negative id, so all such calls share one key.
     */
    public static final String KEY_DEFAULT = "default";

    public static final String KEY_SEPARATOR = "?@?";
    public static final int LRU_LINKED_HASH_MAP_MAX_CAPACITY = 2000;
    public static final String SEPARATOR_COMMA = ",";

    public static final String MSP_SP_FILE_RATE_LIMIT_STRATEGY = "msp_ipc_rate_limit_strategy"; // 限流策略存储
    public static final long SAVE_TO_SP_MIN_INTERVAL = 30 * 1000L; // 存储sp时间间隔
    public static final String MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME = "msp_ipc_rate_limit_clear_up_time"; // 上次清除过时数据时间
    /**
     * 2 × 24 × 60 × 60 × 1000 = 172,800,000 ms, two days; the product fits in an int before
     * widening to long.
     */
    public static final long DELETE_INTERVAL = 2 * 24 * 60 * 60 * 1000; // 判断清除time，时间间隔

    /**
     * getKey
     *
     * @param module   module
     * @param tag      tag
     * @param methodId methodId
     * @return String
     */
    public static String getKey(Class<?> module, String tag, int methodId) {
        if (module == null || tag == null || methodId < 0) {
            return KEY_DEFAULT;
        }
        // The process name comes last, so the same method called from two processes gets two
        // separate keys and queues.
        return module.getName() + KEY_SEPARATOR
                + tag + KEY_SEPARATOR
                + methodId + KEY_SEPARATOR
                + getProcessName();
    }

    /**
     * getKey
     *
     * @param module module
     * @param tag    tag
     * @return String
     */
    public static String getKey(Class<?> module, String tag) {
        if (module == null || tag == null) {
            return KEY_DEFAULT;
        }
        return module.getName() + KEY_SEPARATOR
                + tag + KEY_SEPARATOR
                + getProcessName();
    }

    /**
     * queueToString
     *
     * @param queue     queue
     * @param separator separator
     * @param <T>       <T>
     * @return String
     */
    public static <T> String queueToString(Queue<T> queue, String separator) {
        if (queue == null || TextUtils.isEmpty(separator)) {
            return "";
        }
        // A separator follows each element, so [1000, 4000] builds "1000,4000," and the final
        // comma is then removed to give "1000,4000"; null elements become empty items.
        StringBuilder stringBuilder = new StringBuilder();
        for (T t : queue) {
            stringBuilder.append(t == null ? "" : t.toString());
            stringBuilder.append(separator);
        }
        // 空队列时没有结尾分隔符可删
        int lastSeparatorIndex = stringBuilder.lastIndexOf(separator);
        if (lastSeparatorIndex >= 0) {
            stringBuilder.deleteCharAt(lastSeparatorIndex);
        }
        return stringBuilder.toString();
    }

    /**
     * stringToQueue
     *
     * @param value     value
     * @param separator separator
     * @return LinkedList
     */
    public static LinkedList<Long> stringToQueue(String value, String separator) {
        // Returns null, not an empty list, for empty input. Empty items are skipped, so
        // "1000,,4000," gives [1000, 4000], while an item such as "x" becomes 0.
        if (TextUtils.isEmpty(value) || TextUtils.isEmpty(separator)) {
            return null;
        }
        String[] items = value.split(separator);
        LinkedList<Long> queue = new LinkedList<>();
        for (String item : items) {
            if (!TextUtils.isEmpty(item)) {
                queue.add(parseLong(item));
            }
        }
        return queue;
    }

    /**
     * Any failure, including null, bad format or overflow, yields 0 instead of an exception.
     */
    public static long parseLong(String obj) {
        long rst;
        try {
            rst = Long.parseLong(obj);
        } catch (Exception e) {
            rst = 0;
        }
        return rst;
    }

    /**
     * Like parseLong: null, bad format or overflow yield 0.
     */
    public static int parseInt(String obj) {
        int rst;
        try {
            rst = Integer.parseInt(obj);
        } catch (Exception e) {
            rst = 0;
        }
        return rst;
    }

    public static <T> boolean isEmpty(List<T> list) {
        return list == null || list.isEmpty();
    }

    public static <T> void removeEmptyItem(LinkedList<T> list) {
        if (isEmpty(list)) {
            return;
        }
        // Walks backward so removing index i leaves the indices still to visit unchanged.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == null) {
                list.remove(i);
            }
        }
    }

    /**
     * getProcessName
     *
     * @return String
     */
    public static String getProcessName() {
        // From API 28 the platform call names the current process. Earlier versions fall back to
        // the process name in the application's ApplicationInfo, or to an empty string when there
        // is no context or the lookup fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        } else {
            Context context = SdkRunTime.getInstance().getContext();
            if (context == null) {
                MspLog.e(TAG, "Context is null, cannot get processName");
                return "";
            }
            try {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(), 0);
                return info.processName;
            } catch (Throwable e) {
                MspLog.e(e);
                return "";
            }
        }
    }

    /**
     * spliceProcessNameToStr
     *
     * @param keyStr keyStr
     * @return String
     */
    public static String spliceProcessNameToStr(String keyStr) {
        // Gives the preference file name: the base name, then "?@?", then the process name.
        if (keyStr == null) {
            return "";
        }
        return keyStr + KEY_SEPARATOR + getProcessName();
    }
}
