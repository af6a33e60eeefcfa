/*
 * Tests AppOpenAdLoader against a local ad server that LoadEnv starts, whose data defines the
 * position ids used here. A Got collects the delivered ads, the errors and the threads the
 * callbacks ran on, and waitFor keeps calling its lambda until that yields a value. Some tests
 * clear AdInitCallbacks' private hasStartInit flag through reflection and set it again afterwards,
 * and the debug record switch is turned off in tearDown. Together they check the callback thread,
 * one error per failure cause, a single answer when a timer and a failure race, a late response
 * whose ads still reach the pool, and destroy during a load.
 */
package com.ixtavio.overseas.ad.entry.api

import android.os.Looper
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr.Res
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.cmn.base.delegate.AdFrequencyDelegate
import com.ixtavio.overseas.ad.entry.nv.api.pro.Got
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.context
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.params
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.waitFor
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AppOpenAdLoaderTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        // Each test gets a new server, which tearDown stops along with turning debug recording
        // off.
        server = LoadEnv.start()
    }

    @After
    fun tearDown() {
        server.stop()
        OvAdDebugManager.setDebugOn(false)
    }

    /**
     * The result is whatever Got receives first, either an ad or an error.
     */
    private fun load(posId: String): Any {
        val got = Got()
        AppOpenAdLoader(context, posId, got).loadAd(params(posId))
        return waitFor { got.first() }
    }

    /**
     * The cast fails if an ad came back instead of an error. The code must equal the L1 value and
     * the message must start with the L2 name, and result.toString() is the failure text.
     */
    private fun assertError(l1: Res.L1, reason: Enum<*>, result: Any) {
        result as ErrorResult
        assertEquals(result.toString(), l1.value, result.code)
        assertTrue(result.toString(), result.msg.startsWith(reason.name))
    }

    @Test
    fun loadsTheAppOpenAdOnTheAskedThread() {
        val got = Got()
        AppOpenAdLoader(context, "app_open", got).loadAd(params("app_open", thread = AdCallbackThreadType.THREAD_MAIN))
        val ad = waitFor { got.ads.firstOrNull() } as IAppOpenAd
        // The server's ad id starts with "open1-" followed by a varying part.
        assertTrue(ad.adData.id.startsWith("open1-"))
        // The loader was asked for THREAD_MAIN, so exactly one callback ran, and it ran on the
        // main looper's thread.
        assertSame(Looper.getMainLooper().thread, got.threads.single())
        assertTrue(got.errors.isEmpty())
    }

    @Test
    fun failuresEachGiveTheirReason() {
        val started = AdInitCallbacks::class.java.getDeclaredField("hasStartInit").apply { isAccessible = true }
        // With the flag cleared, the loader sees an SDK that has not been initialised; onStartInit
        // below sets it again before the strategy cases.
        started.setBoolean(null, false)
        assertError(Res.L1.VERIFY_ERROR, Res.L2.Verify.SDK_NOT_INIT, load("app_open"))
        AdInitCallbacks.onStartInit(LoadEnv.url)

        // Each of these position ids is set up in the server data to fail at one particular
        // strategy check.
        assertError(Res.L1.STRATEGY_ERROR, Res.L2.Strategy.NO_STRATEGY, load("unknown_pos"))
        assertError(Res.L1.STRATEGY_ERROR, Res.L2.Strategy.UN_SUPPORT_POS_TYPE, load("no_app_open_channel"))
        assertError(Res.L1.STRATEGY_ERROR, Res.L2.Strategy.NO_CHANNEL, load("no_channel"))
        assertError(Res.L1.STRATEGY_ERROR, Res.L2.Strategy.STRATEGY_REJECT_USER_PROTECTION, load("user_protection"))
        // Recording an exposure in advance lets the frequency cap for "freq_cap" reject the load.
        AdFrequencyDelegate.recordAdExpTime(context, "freq_cap")
        assertError(Res.L1.STRATEGY_ERROR, Res.L2.Strategy.STRATEGY_REJECT_BY_FREQUENCY, load("freq_cap"))
        // a channel's own failure replaces the top-level code
        val noAd = load("no_ad") as ErrorResult
        assertEquals(ResponseErr.Show.Common.L2.NO_AD.value, noAd.code)
    }

    @Test
    fun failedLoadsAnswerOnceAndTheTimerThrowsNothing() {
        val thrown = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> thrown += e }
        val started = AdInitCallbacks::class.java.getDeclaredField("hasStartInit").apply { isAccessible = true }
        try {
            // Three cases are run, each with a 300 ms timeout: an unknown position after init, an
            // unknown position before init, and an empty position id.
            for ((posId, init) in listOf("unknown_timed" to true, "unknown_before_init" to false, "" to true)) {
                started.setBoolean(null, init)
                val got = Got()
                AppOpenAdLoader(context, posId, got).loadAd(params(posId, timeout = 300))
                waitFor { got.errors.firstOrNull() }
                // The test sleeps past the 300 ms timer and then idles, so a timer answering after
                // the first error would show up as a second one.
                Thread.sleep(600)
                shadowOf(Looper.getMainLooper()).idle()
                assertEquals(posId, 1, got.errors.size)
            }
            // The default handler catches anything thrown on any thread, including by the timer.
            assertEquals(emptyList<Throwable>(), thrown)
        } finally {
            // The flag is restored even when an assertion fails, so later tests see an initialised
            // SDK.
            started.setBoolean(null, true)
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun lateServerGivesOneTimeoutErrorAndTheLateAdsEndInThePool() {
        AdStrategyLoader.getInstance().getPosIdInfoDataNew("short_timeout")
        // Ad requests are answered 1500 ms late, long after the 400 ms timeout.
        server.adsDelayMs = 1500
        val got = Got()
        AppOpenAdLoader(context, "short_timeout", got).loadAd(params("short_timeout", timeout = 400))
        // the timer (GET_CACHE_POOL_TIMEOUT) or the load's own pool read answers, whichever is first
        assertEquals(Res.L1.POOL_ERROR.value, waitFor { got.errors.firstOrNull() }.code)
        // The late ad is read from memory once the channel put it into the pool
        val reader = AppOpenAdLoader(context, "short_timeout", null)
        // A loader with a null listener only reads the pool, and the test waits until the late ads
        // have arrived there.
        val (ad, result) = waitFor { reader.getAdFromMemorySync().takeIf { it.first != null } }
        assertTrue(ad!!.adData.id.startsWith("open1-"))
        assertEquals(Res.L1.SUCCESS.value, result.code)
        shadowOf(Looper.getMainLooper()).idle()
        // Even after idling, the first listener got just the one error and no late ad.
        assertEquals(1, got.errors.size)
        assertTrue(got.ads.isEmpty())
    }

    @Test
    fun emptyPoolGivesNullAndThePoolEmptyCode() {
        // "no_ad" never fills the pool, so a synchronous read returns a null ad.
        val (ad, result) = AppOpenAdLoader(context, "no_ad", null).getAdFromMemorySync()
        assertNull(ad)
        assertError(Res.L1.POOL_ERROR, Res.L2.Pool.GET_CACHE_POOL_EMPTY, result)
    }

    @Test
    fun destroyDuringALoadKeepsTheAdsInThePoolWithoutCallback() {
        // Debug mode is on so that each load stage is recorded and the test can see when the
        // channel request has started.
        OvAdDebugManager.setDebugOn(true)
        // The 800 ms server delay leaves time to destroy the loader while the channel request is
        // still pending.
        server.adsDelayMs = 800
        val got = Got()
        val loader = AppOpenAdLoader(context, "app_open", got)
        val p = params("app_open", thread = AdCallbackThreadType.THREAD_MAIN)
        loader.loadAd(p)
        // Records are flushed before each read, until a "channelStart" record exists for this
        // request.
        waitFor {
            LoadEnv.flushRecords()
            OvAdDebugManager.AdRecordManager.getRecords("app_open", p.reqId).firstOrNull { it.stage == "channelStart" }
        }
        loader.destroy()
        val reader = AppOpenAdLoader(context, "app_open", null)
        // The ads still reach the pool after destroy.
        waitFor { reader.getAdFromMemorySync().first }
        shadowOf(Looper.getMainLooper()).idle()
        // No callback reached the destroyed loader's listener, even after the main looper was
        // idled.
        assertTrue(got.ads.isEmpty() && got.errors.isEmpty())
    }
}
