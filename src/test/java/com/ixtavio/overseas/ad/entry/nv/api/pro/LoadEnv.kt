/*
 * Shared setup for the loader tests. It starts a local AdServer and initialises the SDK with its
 * address, builds request params, polls for asynchronous results while idling Robolectric's main
 * looper, filters recorded stat events by request id, and waits for queued record writes. Got is
 * the listener that tests hand to loaders; its copy-on-write lists let callbacks from any thread
 * be read on the test thread.
 */
package com.ixtavio.overseas.ad.entry.nv.api.pro

import android.content.Context
import android.os.Looper
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IAppOpenAdListener
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IInterstitialAdListener
import com.ixtavio.overseas.ad.api.OverseasAdSdk
import com.ixtavio.overseas.ad.api.pro.context.TrackedTasks
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.stat.StatService
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The ad server stand-in on a loopback port, the SDK started on it. */
object LoadEnv {
    val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * Set by start; reading it before start throws, since it is lateinit.
     */
    lateinit var url: String

    fun start(): AdServer {
        val server = AdServer()
        url = server.start()
        OverseasAdSdk.init(context, url)
        return server
    }

    fun params(posId: String, timeout: Long = 0, thread: AdCallbackThreadType = AdCallbackThreadType.THREAD_CURRENT): ReqNativeAdParams =
        ReqNativeAdParams.Builder().setPosId(posId).setTimeout(timeout).setAdCallbackThreadOn(thread).build()

    /** Idles the main looper until probe gives a value (10 s at most). */
    fun <T> waitFor(probe: () -> T?): T {
        // The deadline is checked after each probe, so a value found on the last pass is still
        // returned; past 10 s, check throws IllegalStateException("timed out").
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Runs what is queued on the main looper first, so callbacks posted there have
            // happened before the probe looks.
            shadowOf(Looper.getMainLooper()).idle()
            probe()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /**
     * reqId is compared with ==, so a null reqId matches only events whose data has no reqId or a
     * null one.
     */
    fun events(eventId: String, reqId: String?) = StatService.events().filter { it.eventId == eventId && it.data["reqId"] == reqId }

    /** Waits until the load records queued so far are written. */
    fun flushRecords() {
        val done = CountDownLatch(1)
        TrackedTasks.launch("flush") { done.countDown() }
        // await gives false after 10 s without the count-down, and check then throws
        // IllegalStateException.
        check(done.await(10, TimeUnit.SECONDS))
    }
}

/** Keeps what a loader's listener got, and on which thread. */
class Got : IAppOpenAdListener, IInterstitialAdListener {
    val ads = CopyOnWriteArrayList<Any>()
    val errors = CopyOnWriteArrayList<ErrorResult>()
    val threads = CopyOnWriteArrayList<Thread>()

    override fun onAppOpenAdLoaded(ad: IAppOpenAd) = add(ad)
    override fun onInterstitialAdLoaded(ad: IInterstitialAd) = add(ad)
    override fun onError(errorResult: ErrorResult) {
        errors += errorResult
    }

    private fun add(ad: Any) {
        ads += ad
        threads += Thread.currentThread()
    }

    /**
     * An ad is returned ahead of an error when both were recorded; null when neither was.
     */
    fun first(): Any? = ads.firstOrNull() ?: errors.firstOrNull()
}
