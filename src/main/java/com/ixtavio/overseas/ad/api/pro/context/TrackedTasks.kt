/*
 * Each task is wrapped: its trace section opens before it runs and closes in finally, even when it
 * throws. Catching Throwable keeps the single worker alive for the tasks queued after it.
 */
package com.ixtavio.overseas.ad.api.pro.context

import com.ixtavio.overseas.ad.api.pro.TraceUtil
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import java.util.concurrent.Executors

/**
 * Runs a request's side tasks (load records) one after another off the load's thread, each traced
 * under its name; a failing task is only logged.
 */
object TrackedTasks {
    /**
     * A daemon thread, so queued tasks never keep the process alive; the executor's queue is
     * unbounded.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "ad-tracked").apply { isDaemon = true } }

    fun launch(name: String, task: Runnable) {
        executor.execute {
            TraceUtil.traceStart(name)
            try {
                task.run()
            } catch (t: Throwable) {
                AdLogUtils.w("TrackedTasks", "$name failed", t)
            } finally {
                TraceUtil.traceEnd(name)
            }
        }
    }
}
