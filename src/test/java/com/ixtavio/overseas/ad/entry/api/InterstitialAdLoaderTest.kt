/*
 * Checks that the interstitial loader delivers an interstitial ad for its position, and that it
 * refuses an ad of another type with a verify error and no ad. Each test starts the server and the
 * SDK through LoadEnv.start and loads with a Got listener, whose lists waitFor polls.
 */
package com.ixtavio.overseas.ad.entry.api

import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr.Res
import com.ixtavio.overseas.ad.entry.nv.api.pro.Got
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.context
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.params
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InterstitialAdLoaderTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = LoadEnv.start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun loadsTheInterstitialAd() {
        val got = Got()
        InterstitialAdLoader(context, "interstitial", got).loadAd(params("interstitial"))
        val ad = waitFor { got.ads.firstOrNull() } as IInterstitialAd
        // The id prefix shows that the ad is the one served for this position.
        assertTrue(ad.adData.id.startsWith("inter1-"))
    }

    @Test
    fun anotherAdTypeIsRefused() {
        val got = Got()
        InterstitialAdLoader(context, "interstitial_wrong_type", got).loadAd(params("interstitial_wrong_type"))
        val error = waitFor { got.errors.firstOrNull() }
        assertEquals(Res.L1.VERIFY_ERROR.value, error.code)
        // The message is also used as the assert message, so a failure prints it; only its
        // beginning is fixed.
        assertTrue(error.msg, error.msg.startsWith(Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD.name))
        // No ad may have been delivered alongside the error.
        assertTrue(got.ads.isEmpty())
    }
}
