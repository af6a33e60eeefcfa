/*
 * Tests the loaders' preload pool. A preload fills memory for a later synchronous read, a strategy
 * can refuse preloads, only one preload per position may run at a time, and a load that
 * pre-requests on load refills the pool with a different ad. Each test starts the server through
 * LoadEnv.start. It checks results through the loader's memory read, the lists in Got, or the
 * StatService events recorded under the request id.
 */
package com.ixtavio.overseas.ad.entry.nv.api.pro

import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.InnerException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr.Res
import com.ixtavio.overseas.ad.entry.api.AppOpenAdLoader
import com.ixtavio.overseas.ad.entry.api.InterstitialAdLoader
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.context
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.events
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.params
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class BaseAdLoaderProTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = LoadEnv.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun preloadFillsThePoolForAMemoryRead() {
        // The listener is null because this test reads the pool, not callbacks.
        val loader = AppOpenAdLoader(context, "app_open", null)
        loader.preLoadAd(params("app_open"))
        // getAdFromMemorySync gives a pair of ad and result; the probe yields null until the ad is
        // there, so waitFor keeps retrying.
        val (ad, result) = waitFor { loader.getAdFromMemorySync().takeIf { it.first != null } }
        assertEquals(Res.L1.SUCCESS.value, result.code)
        assertEquals("app_open", ad!!.adData.posId)
    }

    @Test
    fun preloadRules() {
        // the strategy disables media pre-requests: refused, and the request report says why
        val p = params("no_media_preload")
        InterstitialAdLoader(context, "no_media_preload", null).preLoadAd(p)
        // The refusal is read from this request's ad_req event, whose data map holds the codes as
        // strings, hence the toString calls.
        val req = waitFor { events("ad_req", p.reqId).firstOrNull() }
        assertEquals(Res.L1.STRATEGY_ERROR.value.toString(), req.data["code"])
        assertEquals(Res.L2.Strategy.STRATEGY_MEDIA_PRE_REQUEST_DISABLE.value.toString(), req.data["rawCode"])

        // one preload per posId at a time, also across loaders made while one runs
        val entered = CountDownLatch(1)
        val release = CountDownLatch(1)
        // The overridden getTimeout blocks inside the first preload until release is counted down,
        // which keeps that preload in flight while the second loader tries.
        val running = object : ReqContext(params("no_ad")) {
            override fun getTimeout(): Long {
                entered.countDown()
                release.await()
                return super.getTimeout()
            }
        }
        val first = thread(isDaemon = true) { AppOpenAdLoader(context, "no_ad", null).preLoadAdSync(running) }
        // Only after this returns is the first preload sure to be running.
        entered.await()
        val second = AppOpenAdLoader(context, "no_ad", null)
        // A separate loader for the same posId is refused too, so the one-at-a-time rule is kept
        // per posId, not per loader instance.
        val e = assertThrows(InnerException::class.java) { second.preLoadAdSync(ReqContext(params("no_ad"))) }
        assertEquals(Res.L2.Inner.REPEAT_PRELOAD_AD.value, e.code)
        release.countDown()
        first.join()
        // Once the first preload has finished, the same loader may preload; a throw here fails the
        // test.
        second.preLoadAdSync(ReqContext(params("no_ad")))
    }

    @Test
    fun aLoadWithPreRequestWhenLoadAdRefillsThePool() {
        val got = Got()
        val loader = AppOpenAdLoader(context, "preload_on_load", got)
        val p = params("preload_on_load")
        loader.loadAd(p)
        val loaded = waitFor { got.ads.firstOrNull() } as IAppOpenAd
        // Waits until at least two ad_show events exist for this request id before the pool is
        // read.
        waitFor { events("ad_show", p.reqId).takeIf { it.size >= 2 } }
        val refill = waitFor { loader.getAdFromMemorySync().first }
        // The refilled ad must have a different id from the one delivered, so it cannot be the
        // delivered ad kept in the pool.
        assertNotEquals(loaded.adData.id, refill.adData.id)
    }
}
