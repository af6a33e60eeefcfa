/*
 * Runs tasks on three separate cached pools. Threads are made on demand and idle ones reused, with
 * no upper limit, so one kind of work never waits for another's threads.
 */
package com.ixtavio.ad.overseas.base.cmn.tp

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The SDK's thread pools: business work, disk IO and network requests each run on their own pool.
 */
object ThreadPoolTool {
    private fun pool(name: String): ExecutorService {
        // Each pool has its own counter, so threads are named ad-io-1, ad-io-2 and so on. Daemon
        // threads do not hold up JVM exit.
        val count = AtomicInteger()
        return Executors.newCachedThreadPool(ThreadFactory { r ->
            Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        })
    }

    private val bizPool = pool("ad-biz")
    private val ioPool = pool("ad-io")
    private val netPool = pool("ad-net")

    @JvmStatic
    fun executeBizTask(task: Runnable) = bizPool.execute(task)

    @JvmStatic
    fun executeIOTask(task: Runnable) = ioPool.execute(task)

    @JvmStatic
    fun executeNetTask(task: Runnable) = netPool.execute(task)
}
