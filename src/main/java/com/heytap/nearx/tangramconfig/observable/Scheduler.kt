/*
 * Runs tasks on a shared cached thread pool, renaming the pooled thread first; the name is not
 * restored afterwards.
 */
package com.heytap.nearx.tangramconfig.observable

import java.util.concurrent.Executors

object Scheduler {
    private val executor = Executors.newCachedThreadPool()

    /** 在 SDK 的后台线程执行 */
    fun executeSDK(task: () -> Unit, threadName: String) {
        executor.execute {
            Thread.currentThread().name = threadName
            task()
        }
    }
}
