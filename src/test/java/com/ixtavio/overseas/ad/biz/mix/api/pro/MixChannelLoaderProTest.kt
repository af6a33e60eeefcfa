/*
 * Tests the mix channel against the local ad server in two ways: whole app-open loads through
 * AppOpenAdLoader, turned into the ad title or an error string, and direct requestAd calls on
 * channel 5 that throw ChannelException. They cover serving kept ads from the cache pool after the
 * server stops, dropping expired ads, refusing channels other than the ad server, and request
 * errors once the server is gone.
 */
package com.ixtavio.overseas.ad.biz.mix.api.pro

import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.AdRequestType
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IAppOpenAdListener
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.OverseasAdSdk
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.entry.api.AppOpenAdLoader
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.entry.nv.api.pro.AdChannelLoaderFactoryPro
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MixChannelLoaderProTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private val server = AdServer()

    /**
     * The SDK is initialised with the address that start returns.
     */
    @Before
    fun setUp() = OverseasAdSdk.init(RuntimeEnvironment.getApplication(), server.start())

    @After
    fun tearDown() = server.stop()

    /** An app-open load: the ad's title, or "error:code:msg". */
    private fun load(posId: String, type: AdRequestType = AdRequestType.REQUEST_NORMAL): String {
        // Takes whichever callback fires; poll waits up to 10 seconds, and !! fails the test if
        // none came.
        val result = LinkedBlockingQueue<String>()
        // Callbacks are asked for on the current thread, and the request type picks normal or
        // cache-only loading.
        AppOpenAdLoader(RuntimeEnvironment.getApplication(), posId, object : IAppOpenAdListener {
            override fun onAppOpenAdLoaded(ad: IAppOpenAd) {
                result.add(ad.adData.title)
            }

            override fun onError(errorResult: ErrorResult) {
                result.add("error:${errorResult.code}:${errorResult.msg}")
            }
        }).loadAd(ReqNativeAdParams.Builder().setAdCallbackThreadOn(AdCallbackThreadType.THREAD_CURRENT).setAdRequestType(type).build())
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    /** The channel's own pipeline for the posId's first placement. */
    private fun request(posId: String): List<IMultipleAd> {
        // The strategy's first channel placement, with plain params that set only the posId.
        val strategy = AdStrategyLoader.getInstance().getPosIdInfoDataNew(posId)
        val params = ReqNativeAdParams.Builder().setPosId(posId).build()
        return AdChannelLoaderFactoryPro.getChannelLoader(5)
            .requestAd(ChannelReqContext("5_0", strategy.channelPosInfoDataList[0], params, strategy, ConcurrentHashMap()))
    }

    // With the ad server gone, a cache-only load gets what an earlier load kept; ads handed out don't come back
    @Test
    fun cacheOnlyLoadGetsWhatAnEarlierLoadKept() {
        // The normal load hands out Open A while Open B stays in the pool.
        assertEquals("Open A", load("cache"))
        server.stop()
        assertEquals("Open B", load("cache", AdRequestType.REQUEST_ONLY_USE_CACHE))
        // The error string is the pool code followed by the pool-empty name; startsWith allows any
        // text after it.
        val empty = "error:${ResponseErr.Res.L1.POOL_ERROR.value}:${ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY.name}"
        val answer = load("cache", AdRequestType.REQUEST_ONLY_USE_CACHE)
        assertTrue(answer, answer.startsWith(empty))
    }

    @Test
    fun channelFiltersAndFails() {
        // expired ads are dropped; none left is NO_AD
        assertEquals(ResponseErr.Show.Common.L2.NO_AD.value, assertThrows(ChannelException::class.java) { request("expired_ad") }.code)
        // a channel other than the ad server is refused
        assertTrue(load("other_channel").contains(ResponseErr.Show.Common.L2.UN_SUPPORT_CHANNEL.name))
        // With the server stopped the request itself fails, giving REQUEST_ERROR instead of NO_AD.
        server.stop()
        assertEquals(ResponseErr.Show.Common.L2.REQUEST_ERROR.value, assertThrows(ChannelException::class.java) { request("expired_ad") }.code)
    }
}
