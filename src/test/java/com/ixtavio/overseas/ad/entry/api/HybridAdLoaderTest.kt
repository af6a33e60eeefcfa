/*
 * Checks that a single loader, given only a position id, routes whatever ad type the local
 * AdServer returns for that id to the matching listener method, and that it refuses a raw-data ad
 * with a verify error. Each test starts a server and initialises the SDK with the address that
 * start() returns, then stops the server afterwards. The load helper turns every listener call
 * into one text line in a queue and waits for the first line, so the assertions compare plain
 * strings.
 */
package com.ixtavio.overseas.ad.entry.api

import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IHybridAdListener
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IRewardedAd
import com.ixtavio.overseas.ad.api.OverseasAdSdk
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class HybridAdLoaderTest {
    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own server, which
     * setUp starts and tearDown stops.
     */
    private val server = AdServer()

    @Before
    fun setUp() = OverseasAdSdk.init(RuntimeEnvironment.getApplication(), server.start())

    @After
    fun tearDown() = server.stop()

    /** Which listener method the load called, with what it got. */
    private fun load(posId: String): String {
        // A blocking queue lets poll below wait for a callback, whichever thread it arrives on.
        val result = LinkedBlockingQueue<String>()
        HybridAdLoader(RuntimeEnvironment.getApplication(), posId, object : IHybridAdListener {
            override fun onAppOpenAdLoaded(ad: IAppOpenAd) {
                result.add("appOpen:${ad.adData.title}")
            }

            override fun onInterstitialAdLoaded(ad: IInterstitialAd) {
                result.add("interstitial:${ad.adData.title}")
            }

            override fun onRewardedAdLoaded(ad: IRewardedAd) {
                result.add("rewarded:${ad.adData.title}")
            }

            override fun onStandardAdLoaded(ad: IAdData) {
                result.add("standard:${ad.title}")
            }

            override fun onTemplateAdLoaded(posType: ChannelPlacement.PosType, posStyle: ChannelPlacement.PosStyle, ad: ITemplateAd) {
                // A template line carries type, style and the ad's class name instead of a title,
                // e.g. template:BANNER:BANNER:MixBannerTemplateAd.
                result.add("template:$posType:$posStyle:${ad.javaClass.simpleName}")
            }

            override fun onError(errorResult: ErrorResult) {
                // Error lines read error:<code>:<msg>, and rawDataAdIsRefused depends on this
                // layout.
                result.add("error:${errorResult.code}:${errorResult.msg}")
            }
        }).loadAd(ReqNativeAdParams.Builder().setAdCallbackThreadOn(AdCallbackThreadType.THREAD_CURRENT).build())
        // poll gives null after 10 s without a call, and the !! then fails the test with a
        // NullPointerException.
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    // Each posId serves one type; each reaches its own listener method
    @Test
    fun eachAdTypeReachesItsListenerMethod() {
        // posId is passed as the assert message, so a failure names the position that reached the
        // wrong method. The loads run one after another against the same server.
        mapOf(
            "hybrid_banner" to "template:BANNER:BANNER:MixBannerTemplateAd",
            "hybrid_icon" to "template:NATIVE:ICON:MixTemplateIconAd",
            "hybrid_app_open" to "appOpen:Open ad",
            "hybrid_interstitial" to "interstitial:Interstitial ad",
            "hybrid_rewarded" to "rewarded:Rewarded ad",
            "hybrid_rankings" to "standard:Top app",
        ).forEach { (posId, expected) -> assertEquals(posId, expected, load(posId)) }
    }

    @Test
    fun rawDataAdIsRefused() {
        val answer = load("hybrid_raw_data")
        // The expected code is the L1 verify value, and the message must begin with the name of
        // the L2 reason.
        val expected = "error:${ResponseErr.Res.L1.VERIFY_ERROR.value}:${ResponseErr.Res.L2.Verify.NOT_SUPPORT_RANK_LIST.name}"
        // Only the text before ":transformAd" is compared, so anything from there on is ignored.
        // If that text is absent, substringBefore returns the whole line, which must then match
        // exactly.
        assertEquals(expected, answer.substringBefore(":transformAd"))
    }
}
