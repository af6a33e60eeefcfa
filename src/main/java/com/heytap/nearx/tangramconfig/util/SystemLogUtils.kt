/*
 * Rate-limits info logging to at most 200 messages per one-hour window and stores the window start
 * and call count through SPUtils, so the limit still holds after a restart. The first public call
 * restores that state once, under a lock. Each later info call either opens a new window or adds
 * to the count, and drops the message once the limit is reached. Error logs skip the limit, and
 * two helpers store and read integer counters under keys the caller supplies.
 */
package com.heytap.nearx.tangramconfig.util

import android.util.Log
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic

object SystemLogUtils {

    private const val TAG = "SystemLogUtils"
    private const val ONE_HOUR_IN_MILLIS = 60 * 60 * 1000L // 1小时的毫秒数
    private const val MAX_CALLS_PER_HOUR = 200 // 1小时内最大调用次数

    private const val SP_KEY_WINDOW_START_TIME = "system_log_window_start_time"
    private const val SP_KEY_WINDOW_CALL_COUNT = "system_log_window_call_count"
    /**
     * A start of 0 means no window is open; the count only counts while the start is less than an
     * hour old.
     */
    private val currentWindowStartTime = AtomicLong(0L)
    private val currentWindowCallCount = AtomicInteger(0)

    /**
     * Volatile so a thread that sees true also sees the restored counters, which are set before
     * this flag.
     */
    @Volatile
    private var initialized = false

    private fun ensureInitialized() {
        if (!initialized) {
            synchronized(this) {
                if (!initialized) {
                    try {
                        // Example: saved start 10:00 and now 10:30 gives 30 minutes elapsed, so
                        // the saved count is restored; at exactly 11:00 the elapsed time equals
                        // the hour and both values reset.
                        val savedStartTime = SPUtils.getSpLong(SP_KEY_WINDOW_START_TIME, 0L)
                        val currentTime = System.currentTimeMillis()

                        // 检查保存的时间窗口是否还在1小时内
                        if (savedStartTime == 0L || (currentTime - savedStartTime) >= ONE_HOUR_IN_MILLIS) {
                            // 时间窗口已过期，重置计数
                            currentWindowStartTime.set(0L)
                            currentWindowCallCount.set(0)
                        } else {
                            // 恢复时间窗口和调用次数
                            currentWindowStartTime.set(savedStartTime)
                            val savedCount = SPUtils.getSpInt(SP_KEY_WINDOW_CALL_COUNT, 0)
                            currentWindowCallCount.set(savedCount)
                        }
                    } catch (e: Exception) {
                        // 出错时重置为0
                        currentWindowStartTime.set(0L)
                        currentWindowCallCount.set(0)
                    }
                    initialized = true
                }
            }
        }
    }

    private fun saveWindowStartTime(time: Long) {
        // Failed writes are ignored, so the in-memory counters decide the limit for this process.
        try {
            SPUtils.updateSpLong(SP_KEY_WINDOW_START_TIME, time)
        } catch (e: Exception) {
            // 保存失败不影响主流程
        }
    }

    private fun saveWindowCallCount(count: Int) {
        try {
            SPUtils.updateSpInt(SP_KEY_WINDOW_CALL_COUNT, count)
        } catch (e: Exception) {
            // 保存失败不影响主流程
        }
    }

    @JvmStatic
    fun saveRepairDatabaseCount(key: String, count: Int) {
        try {
            SPUtils.updateSpInt(key, count)
        } catch (e: Exception) {
            // 保存失败不影响主流程
        }
    }

    @JvmStatic
    fun getRepairDatabaseCount(key: String): Int {
        // Returns 0 both when the key is absent and when the read throws.
        return try {
            SPUtils.getSpInt(key, 0)
        } catch (e: Exception) {
            0
        }
    }

    @JvmStatic
    fun e(tag: String, message: String) {
        // Error logs skip the limit and leave the window count unchanged.
        Log.e(tag, message)
    }

    /**
     * Returns true only when the message was actually passed to Log.i.
     */
    @JvmStatic
    fun i(tag: String, message: String): Boolean {
        ensureInitialized()

        val currentTime = System.currentTimeMillis()
        var windowStart = currentWindowStartTime.get()

        // 如果窗口未开始或已超过1小时，创建新窗口
        if (windowStart == 0L || (currentTime - windowStart) >= ONE_HOUR_IN_MILLIS) {
            // Only one thread wins the compare-and-set and opens the window; a thread that loses
            // calls again and sees the new start.
            if (currentWindowStartTime.compareAndSet(windowStart, currentTime)) {
                currentWindowCallCount.set(1) // 从第一次调用开始计数
                saveWindowStartTime(currentTime)
                saveWindowCallCount(1)
                Log.i(tag, message)
                return true
            } else {
                // CAS失败，重新获取最新值
                return i(tag, message)
            }
        }

        // 在当前窗口内，检查调用次数
        val currentCount = currentWindowCallCount.get()
        // Early check so a full window stops adding to the count.
        if (currentCount >= MAX_CALLS_PER_HOUR) {
            return false // 已达到最大调用次数，丢弃本次日志
        }

        // 增加调用次数并记录日志
        val newCount = currentWindowCallCount.incrementAndGet()
        // Several threads can pass the early check together. With 199, two threads get 200 and 201
        // from the increment, and only the one with 200 logs.
        if (newCount <= MAX_CALLS_PER_HOUR) {
            saveWindowCallCount(newCount)
            Log.i(tag, message)
            return true
        }

        // Reached only by a thread whose increment went past the limit.
        return false
    }

    @JvmStatic
    fun i(tag: String, message: String, throwable: Throwable?): Boolean {
        ensureInitialized()

        val currentTime = System.currentTimeMillis()
        var windowStart = currentWindowStartTime.get()

        // 如果窗口未开始或已超过1小时，创建新窗口
        if (windowStart == 0L || (currentTime - windowStart) >= ONE_HOUR_IN_MILLIS) {
            if (currentWindowStartTime.compareAndSet(windowStart, currentTime)) {
                currentWindowCallCount.set(1) // 从第一次调用开始计数
                saveWindowStartTime(currentTime)
                saveWindowCallCount(1)
                Log.i(tag, message, throwable)
                return true
            } else {
                // CAS失败，重新获取最新值
                return i(tag, message, throwable)
            }
        }

        // 在当前窗口内，检查调用次数
        val currentCount = currentWindowCallCount.get()
        if (currentCount >= MAX_CALLS_PER_HOUR) {
            return false // 已达到最大调用次数，丢弃本次日志
        }

        // 增加调用次数并记录日志
        val newCount = currentWindowCallCount.incrementAndGet()
        if (newCount <= MAX_CALLS_PER_HOUR) {
            saveWindowCallCount(newCount)
            Log.i(tag, message, throwable)
            return true
        }

        return false
    }

    @JvmStatic
    fun getCurrentWindowCallCount(): Int {
        ensureInitialized()
        val currentTime = System.currentTimeMillis()
        val windowStart = currentWindowStartTime.get()

        // Reports 0 for an expired window even though the stored count is only reset by the next
        // info call.
        if (windowStart == 0L || (currentTime - windowStart) >= ONE_HOUR_IN_MILLIS) {
            return 0
        }

        return currentWindowCallCount.get()
    }

    @JvmStatic
    fun getRemainingTimeInWindow(): Long {
        ensureInitialized()
        val currentTime = System.currentTimeMillis()
        val windowStart = currentWindowStartTime.get()

        // No window yet, so a full hour is reported.
        if (windowStart == 0L) {
            return ONE_HOUR_IN_MILLIS
        }

        val elapsed = currentTime - windowStart
        // Example: a window opened 20 minutes ago leaves 2,400,000 ms; at or past one hour the
        // result is 0.
        return if (elapsed >= ONE_HOUR_IN_MILLIS) 0 else ONE_HOUR_IN_MILLIS - elapsed
    }
}
