/*
 * Shows the host side of the SDK end to end under Robolectric. It starts the local AdServer,
 * initialises the SDK with its address and loads an app-open ad. It then loads the hybrid_icon
 * position through the hybrid loader, builds the template view in an activity, clicks its media
 * view and prints the ad_click events. Each load completes a CompletableFuture from its listener
 * with either the ad or the ErrorResult, and awaitOnMain idles the main looper until the future is
 * done. Failures are printed rather than asserted, so the test fails only on an exception.
 */
package com.ixtavio.overseas.ad.example

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IAppOpenAdListener
import com.ixtavio.overseas.ad.api.IHybridAdListener
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IRewardedAd
import com.ixtavio.overseas.ad.api.OverseasAdSdk
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.ErrorResult
import com.ixtavio.overseas.ad.cmn.base.R
import com.ixtavio.overseas.ad.entry.api.AppOpenAdLoader
import com.ixtavio.overseas.ad.entry.api.HybridAdLoader
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.stat.StatService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/**
 * The host app's part (Robolectric is the device): start the SDK against the ad server stand-in,
 * load an app-open ad and a template ad, show and click the template ad, print what came back.
 */
@RunWith(RobolectricTestRunner::class)
class SdkExample {

    /**
     * Idling happens on the test thread so that tasks posted to Robolectric's main looper, such as
     * listener callbacks, run while the test waits.
     */
    private fun <T> CompletableFuture<T>.awaitOnMain(): T {
        val end = System.currentTimeMillis() + 10_000
        while (!isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // With 0 ms, get returns at once when the future is done; after 10 s without a result it
        // throws TimeoutException.
        return get(0, TimeUnit.MILLISECONDS)
    }

    @Test
    fun run() {
        val server = AdServer()
        val app = RuntimeEnvironment.getApplication()
        OverseasAdSdk.init(app, server.start())
        // No posId and no callback thread are set: the loaders take the position from their
        // constructor, and the builder's default thread applies.
        val params = ReqNativeAdParams.Builder().setTimeout(3000).build()

        val appOpen = CompletableFuture<Any>()
        AppOpenAdLoader(app, "app_open", object : IAppOpenAdListener {
            override fun onAppOpenAdLoaded(ad: IAppOpenAd) { appOpen.complete(ad) }
            override fun onError(errorResult: ErrorResult) { appOpen.complete(errorResult) }
        }).loadAd(params)
        // The future holds Any, so the result is told apart by its type, an ad or an ErrorResult.
        when (val result = appOpen.awaitOnMain()) {
            is IAppOpenAd -> println("app-open ad: id=${result.adData.id} title=${result.adData.title}")
            else -> println("app-open load failed: $result")
        }

        val template = CompletableFuture<Any>()
        // Every listener method completes the same future, so a non-template ad also ends the wait
        // and is then printed as a failure.
        HybridAdLoader(app, "hybrid_icon", object : IHybridAdListener {
            override fun onTemplateAdLoaded(posType: ChannelPlacement.PosType, posStyle: ChannelPlacement.PosStyle, ad: ITemplateAd) {
                template.complete(ad)
            }
            override fun onAppOpenAdLoaded(ad: IAppOpenAd) { template.complete(ad) }
            override fun onInterstitialAdLoaded(ad: IInterstitialAd) { template.complete(ad) }
            override fun onRewardedAdLoaded(ad: IRewardedAd) { template.complete(ad) }
            override fun onStandardAdLoaded(ad: IAdData) { template.complete(ad) }
            override fun onError(errorResult: ErrorResult) { template.complete(errorResult) }
        }).loadAd(params)
        val ad = template.awaitOnMain()
        if (ad !is ITemplateAd) {
            println("template load failed: $ad")
        } else {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            // The !! throws if no view is built for the activity.
            val view = ad.buildTemplateView(activity, null)!!
            activity.setContentView(view)
            // Runs what setting the content posted to the main looper before the title is read.
            shadowOf(Looper.getMainLooper()).idle()
            // The cast throws ClassCastException if the template ad does not implement IMixAd.
            println("template ad: ${(ad as com.ixtavio.overseas.ad.api.IMixAd).adId} title=${view.findViewById<TextView>(R.id.icon_ad_title).text}")
            view.findViewById<android.view.View>(R.id.ad_media_view).performClick()
            // Idles again so that the click's main-thread work, and any event it records, runs
            // before the events are read.
            shadowOf(Looper.getMainLooper()).idle()
            StatService.events().filter { it.eventId == "ad_click" }.forEach { println("click report: $it") }
        }
        server.stop()
    }
}
