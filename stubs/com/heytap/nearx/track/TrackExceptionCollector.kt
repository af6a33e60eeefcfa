// Stand-in for the tracking SDK's crash collector: keeps the registered process and reports an uncaught exception its filter accepts.
package com.heytap.nearx.track

import android.content.Context
import android.util.Log
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class TrackExceptionCollector private constructor(private val appId: Long) {

    @Volatile
    var exceptionProcess: IExceptionProcess? = null
        private set

    /** 已上报的崩溃，"模块版本: 异常" */
    val reported = CopyOnWriteArrayList<String>()

    fun setExceptionProcess(process: IExceptionProcess) {
        if (exceptionProcess == null) {
            val previous = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler { t, e ->
                onUncaught(t, e)
                previous?.uncaughtException(t, e)
            }
        }
        exceptionProcess = process
    }

    /** 交给已注册的过滤器，接受时记录上报 */
    fun onUncaught(t: Thread?, e: Throwable) {
        val process = exceptionProcess ?: return
        if (process.filter(t, e)) {
            reported.add(process.getModuleVersion() + ": " + e)
            Log.e("TrackException", "app $appId module ${process.getModuleVersion()}", e)
        }
    }

    companion object {
        private val collectors = ConcurrentHashMap<Long, TrackExceptionCollector>()

        @JvmStatic
        fun get(context: Context, appId: Long): TrackExceptionCollector =
            collectors.getOrPut(appId) { TrackExceptionCollector(appId) }
    }
}
