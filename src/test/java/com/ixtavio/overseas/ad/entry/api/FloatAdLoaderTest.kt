/*
 * Loads ads through FloatAdLoader from a local AdServer built with no directory; setUp initialises
 * the SDK with the server's URL, and tearDown stops the server. The load helper asks for
 * THREAD_CURRENT callbacks and puts whichever callback fires, ad or error, into a queue. A floater
 * position yields an ITemplateAd that can build its view in a real activity. Positions that fail
 * the template check answer with VERIFY_ERROR and an ILLEGAL_TRANSFORM_TO_AD message.
 */
package com.ixtavio.overseas.ad.entry.api

import android.app.Activity
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IFloatAdListener
import com.ixtavio.overseas.ad.api.OverseasAdSdk
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FloatAdLoaderTest {
    /**
     * JUnit makes a new instance for each test, so every test has its own server.
     */
    private val server = AdServer()

    @Before
    fun setUp() = OverseasAdSdk.init(RuntimeEnvironment.getApplication(), server.start())

    @After
    fun tearDown() = server.stop()

    private fun load(posId: String): Any {
        val result = LinkedBlockingQueue<Any>()
        FloatAdLoader(RuntimeEnvironment.getApplication(), posId, object : IFloatAdListener {
            override fun onFloatAdLoaded(ad: ITemplateAd) {
                result.add(ad)
            }

            override fun onError(errorResult: ErrorResult) {
                result.add(errorResult)
            }
        }).loadAd(ReqNativeAdParams.Builder().setAdCallbackThreadOn(AdCallbackThreadType.THREAD_CURRENT).build())
        // If nothing arrives within ten seconds, poll returns null and !! fails the test with a
        // NullPointerException.
        return result.poll(10, TimeUnit.SECONDS)!!
    }

    // The floater ad of the data file arrives as a template ad that builds its view
    @Test
    fun floaterAdArrivesAsTemplateAd() {
        val ad = load("float") as ITemplateAd
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        assertNotNull(ad.buildTemplateView(activity))
    }

    // a non-floater ad, and a floater of a style without template, are refused
    @Test
    fun adsWithoutFloatTemplateAreRefused() {
        for (posId in listOf("float_wrong_type", "float_plain_style")) {
            val error = load(posId) as ErrorResult
            assertEquals(ResponseErr.Res.L1.VERIFY_ERROR.value, error.code)
            // The error message is the assertion text, so a wrong reason shows up in the failure.
            assertTrue(error.msg, error.msg.startsWith(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD.name))
        }
    }
}
