// Stand-in for the app market's download service on the device: downloads apps in steps, installs them and sends each state to the listeners of the package.
package com.heytap.market.download

import android.content.Context
import android.net.ConnectivityManager
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

object MarketDownloadService {
    /** The market app that carries the service. */
    const val MARKET_PKG = "com.heytap.market"

    const val STATE_RESET = -1
    const val STATE_DOWNLOADING = 0
    const val STATE_PAUSED = 2
    const val STATE_INSTALLING = 4
    const val STATE_INSTALLED = 5
    const val STATE_FAILED = 8

    const val CODE_OK = 0
    const val CODE_NO_NETWORK = 1

    fun interface StateListener {
        fun onState(pkg: String, state: Int, code: Int, percent: Float)
    }

    /** ms between two download steps of 10%. */
    @Volatile
    var stepMillis = 200L

    private class Task(var state: Int = STATE_RESET, var code: Int = CODE_OK, var percent: Float = 0f, var step: ScheduledFuture<*>? = null)

    private val tasks = ConcurrentHashMap<String, Task>()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArraySet<StateListener>>()
    private val worker = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "market-download").apply { isDaemon = true } }

    /** True when the market app is installed. */
    @JvmStatic
    fun isSupported(context: Context): Boolean =
        runCatching { context.packageManager.getPackageInfo(MARKET_PKG, 0) }.isSuccess

    /** Adds the listener; it gets the package's current state first. */
    @JvmStatic
    fun addListener(pkg: String, listener: StateListener) {
        listeners.getOrPut(pkg) { CopyOnWriteArraySet() }.add(listener)
        worker.execute {
            val task = tasks[pkg] ?: Task()
            listener.onState(pkg, task.state, task.code, task.percent)
        }
    }

    @JvmStatic
    fun removeListener(pkg: String, listener: StateListener) {
        listeners[pkg]?.remove(listener)
    }

    /** Starts or continues the package's download; without a network it stays reset. */
    @JvmStatic
    fun download(context: Context, pkg: String) = worker.execute {
        val task = tasks.getOrPut(pkg) { Task() }
        if (task.state == STATE_DOWNLOADING || task.state >= STATE_INSTALLING && task.state != STATE_FAILED) return@execute
        if (!isOnline(context)) {
            update(pkg, task, if (task.state == STATE_RESET) STATE_RESET else STATE_FAILED, CODE_NO_NETWORK)
            return@execute
        }
        update(pkg, task, STATE_DOWNLOADING, CODE_OK)
        task.step = worker.schedule({ step(context, pkg, task) }, stepMillis, TimeUnit.MILLISECONDS)
    }

    @JvmStatic
    fun pause(pkg: String) = worker.execute {
        val task = tasks[pkg] ?: return@execute
        if (task.state != STATE_DOWNLOADING) return@execute
        task.step?.cancel(false)
        update(pkg, task, STATE_PAUSED, CODE_OK)
    }

    private fun step(context: Context, pkg: String, task: Task) {
        if (task.state != STATE_DOWNLOADING) return
        if (!isOnline(context)) {
            update(pkg, task, STATE_FAILED, CODE_NO_NETWORK)
            return
        }
        task.percent = minOf(100f, task.percent + 10f)
        if (task.percent < 100f) {
            update(pkg, task, STATE_DOWNLOADING, CODE_OK)
            task.step = worker.schedule({ step(context, pkg, task) }, stepMillis, TimeUnit.MILLISECONDS)
        } else {
            update(pkg, task, STATE_INSTALLING, CODE_OK)
            update(pkg, task, STATE_INSTALLED, CODE_OK)
        }
    }

    private fun update(pkg: String, task: Task, state: Int, code: Int) {
        task.state = state
        task.code = code
        listeners[pkg]?.forEach { it.onState(pkg, state, code, task.percent) }
    }

    @Suppress("DEPRECATION")
    private fun isOnline(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
}
