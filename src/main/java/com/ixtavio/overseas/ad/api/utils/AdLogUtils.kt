/*
 * Gates the SDK's Logcat output behind a volatile switch that starts open. Debug, info and async
 * logs are dropped while the switch is closed, but warnings and errors always reach Logcat. Async
 * blocks run one at a time, in the order they were queued, on a single daemon thread.
 */
package com.ixtavio.overseas.ad.api.utils

import android.util.Log
import java.util.concurrent.Executors

/**
 * Console log of the ad SDK.
 */
object AdLogUtils {
    @Volatile
    private var adLogOpen = true

    private val logExecutor = Executors.newSingleThreadExecutor { r -> Thread(r, "ad-log").apply { isDaemon = true } }

    @JvmStatic
    fun isAdLogOpen(): Boolean = adLogOpen

    @JvmStatic
    fun setAdLogOpen(open: Boolean) {
        adLogOpen = open
    }

    /**
     * Builds and writes a log off the caller's thread, only while the log is open.
     */
    @JvmStatic
    fun delayAsyncLog(block: () -> Unit) {
        // The switch is checked only when the block is queued, so a block queued before the log
        // closes still runs.
        if (!adLogOpen) return
        logExecutor.execute {
            try {
                block()
            } catch (e: Throwable) {
                // A failing block is logged and swallowed, so the log thread keeps serving the
                // blocks after it.
                Log.w("AdLogUtils", "delayAsyncLog", e)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun d(tag: String, msg: String, t: Throwable? = null) {
        if (adLogOpen) Log.d(tag, msg, t)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (adLogOpen) Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    @JvmStatic
    fun w(tag: String, t: Throwable) {
        Log.w(tag, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }

    @JvmStatic
    fun e(tag: String, t: Throwable) {
        Log.e(tag, t.message, t)
    }
}
