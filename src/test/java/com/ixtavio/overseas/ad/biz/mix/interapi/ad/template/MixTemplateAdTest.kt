/*
 * Robolectric tests for the banner and icon template ads. Each test builds the ad's view, attaches
 * it to a real activity, and drives exposure, clicks, closing and the icon's download button
 * through the main looper. Three kinds of state are shared: the listener appends callback names to
 * calls, StatService collects the reported events, and iconSetup starts a local ad server whose
 * strategy turns on the install button and corner mark. A test that watches the market download
 * service adds its own state listener after the ad's, so once a state is awaited the ad has
 * already heard it. setUp must clear the stats and set the app context before any ad is built.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.ad.template

import android.app.Activity
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.heytap.market.download.MarketDownloadService
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.template.ITemplateAdListener
import com.ixtavio.overseas.ad.api.template.TemplateAdViewAttributes
import com.ixtavio.overseas.ad.biz.mix.R
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAdData
import com.ixtavio.overseas.ad.cmn.base.delegate.AdFrequencyDelegate
import com.ixtavio.overseas.ad.cmn.base.widget.DownloadProgressButton
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import com.ixtavio.stat.StatService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Every test gets a fresh activity from setUp, and main-thread work that the ads post runs only
 * when a test calls idle() or later().
 */
@RunWith(RobolectricTestRunner::class)
class MixTemplateAdTest {
    /**
     * The controller is kept, not just the activity, so that a test can pause and resume the
     * activity around a click.
     */
    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: Activity
    /**
     * This stays null unless iconSetup ran, so tearDown stops a server only when one was started.
     */
    private var server: AdServer? = null
    /**
     * Callback names are kept in arrival order, and tests compare the whole list, so a missing,
     * extra or repeated callback fails them.
     */
    private val calls = mutableListOf<String>()
    private val listener = object : ITemplateAdListener {
        override fun onAdClick() { calls += "click" }
        override fun onAdClose() { calls += "close" }
        override fun onAdExpose() { calls += "expose" }
    }

    /**
     * Stats are cleared first so that counts such as events("ad_expose").size only see this test's
     * reports. setup() takes the activity to resumed, and the app context is set before any ad is
     * constructed.
     */
    @Before
    fun setUp() {
        StatService.clear()
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        ContextHelper.setAppContext(activity)
    }

    @After
    fun tearDown() {
        server?.stop()
    }

    /**
     * The JSON is parsed into MixAdData and filled with ids; the placement id comes from the
     * position, for example "banner_pos" gives "pl_banner_pos", while the request, media and chain
     * ids are fixed.
     */
    private fun ad(posId: String, json: String) = MixAdData(JSONObject(json)).apply { fill(posId, "pl_$posId", "req1", "media1", "chain1") }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * The main looper's clock moves on by one second, which runs delayed tasks that fall due in
     * that second before the test's next click.
     */
    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    /**
     * The result is every recorded stat event with that id, in report order.
     */
    private fun events(id: String) = StatService.events().filter { it.eventId == id }

    /** Ad server with the posId's strategy (install button, corner mark) and a picture; the market app installed. */
    private fun iconSetup(posId: String): String {
        val dir = Files.createTempDirectory("ads").toFile()
        // Only the given position gets a strategy, and the placements are empty.
        File(dir, "ads.json").writeText("""{"strategies":{"$posId":{"isShowInstallButton":1,"isShowCornerMark":1}},"placements":{}}""")
        File(dir, "pic").mkdir()
        // The picture is the bytes of a real drawable resource, so the icon's image load decodes
        // an actual bitmap.
        File(dir, "pic/icon.png").writeBytes(activity.resources.openRawResource(R.drawable.ad_close).readBytes())
        // The server is saved in the field so that tearDown stops it even when an assertion fails.
        val url = AdServer(dir).also { server = it }.start()
        AdInitCallbacks.onStartInit(url)
        AdStrategyLoader.getInstance().getPosIdInfoDataNew(posId)
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = MarketDownloadService.MARKET_PKG })
        return url
    }

    /**
     * The icon ad data carries the title "Icon app", CTA text "Get", typeCode "2" and storeType 1,
     * plus the given package and picture URL.
     */
    private fun iconAd(posId: String, pkg: String, pic: String) = ad(posId,
        """{"id":"i1","title":"Icon app","pkg":"$pkg","typeCode":"2","storeType":1,"btnText":"Get","picUrl":"$pic"}""")

    /** The market service's states of pkg, as a listener added after the ad's hears them. */
    private fun states(pkg: String) = LinkedBlockingQueue<Int>().also { q ->
        MarketDownloadService.addListener(pkg) { _, state, _, _ -> q.put(state) }
    }

    /**
     * States are dropped until one equals state, so the states before it are consumed and a later
     * await only sees newer ones. Each poll waits up to ten seconds, and a null result throws "no
     * state …", which fails a stalled test instead of hanging it. After the match the looper is
     * idled so the ad's view reflects that state.
     */
    private fun LinkedBlockingQueue<Int>.await(state: Int) {
        while (true) if (poll(10, TimeUnit.SECONDS) ?: error("no state $state") == state) break
        idle()
    }

    @Test
    fun bannerShowsClicksExposesAndCloses() {
        // The compliance info's erid "E-1" comes back in the logo text below; the ad data has no
        // picture URL.
        val banner = MixBannerTemplateAd(activity, ad("banner_pos",
            """{"id":"b1","typeCode":"9","creative":2,"complianceInfo":{"erid":"E-1","advertiserInfoUrl":"https://example.com/adv"}}"""))
        banner.setTemplateAdListener(listener)
        val attrs = TemplateAdViewAttributes().apply { backgroundColor = Color.BLACK; closeButtonTintColor = Color.RED }
        val view = banner.buildTemplateView(activity, attrs)!!
        // The view is hidden before it is attached, to show that exposure waits for the view to
        // become visible and not merely for it to be attached.
        view.visibility = View.GONE
        activity.setContentView(view)
        idle()
        assertTrue("not exposed while hidden", calls.isEmpty())
        view.visibility = View.VISIBLE
        idle()
        assertEquals(listOf("expose"), calls)
        assertEquals(1, events("ad_expose").size)
        // After one exposure, the frequency delegate refuses a further request for a strategy that
        // allows one exposure a day, so the exposure also recorded its time.
        assertFalse(AdFrequencyDelegate.canRequestAd(activity, PosIdInfoData("banner_pos", maxExpCntPerDay = 1)))

        val media = view.findViewById<ImageView>(R.id.ad_media_view)
        // Without a picture, the media view shows a GradientDrawable in the failure background
        // colour.
        assertEquals(activity.getColor(R.color.ad_media_fail_bg), (media.drawable as GradientDrawable).color!!.defaultColor)
        // The backgroundColor attribute ends up as the card's background colour.
        assertEquals(Color.BLACK, (view as CardView).cardBackgroundColor.defaultColor)
        assertTrue(view.findViewById<View>(R.id.ad_close).background is BitmapDrawable)
        assertEquals("Ad · erid: E-1", view.findViewById<TextView>(R.id.ad_logo_text).text.toString())

        // A click on the media view is reported with area "1".
        media.performClick()
        assertEquals("1", events("ad_click").single().data["area"])
        // The close button opens a dialog of reasons. Clicking item index 2 closes the ad, and "2"
        // comes back as the closeReason.
        view.findViewById<View>(R.id.ad_close).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2)
        banner.destroy()
        // destroy() adds no callback after the close, so the list holds exactly three entries.
        assertEquals(listOf("expose", "click", "close"), calls)
        assertEquals("2", events("ad_close").single().data["closeReason"])
    }

    @Test
    fun iconCtaFollowsTheMarketDownload() {
        val pkg = "com.example.tool"
        val url = iconSetup("icon_pos")
        // With a 60 000 ms step, the market download stays at each state long enough for the
        // button text to be checked; step 1 below lets it run on to state 5.
        MarketDownloadService.stepMillis = 60_000
        val icon = MixTemplateIconAd(activity, iconAd("icon_pos", pkg, "$url/pic/icon.png"))
        icon.setTemplateAdListener(listener)
        val attrs = TemplateAdViewAttributes().apply { titleTextColor = Color.BLUE; iconSize = 100 }
        val view = icon.buildTemplateView(activity, attrs)!!
        activity.setContentView(view)
        val states = states(pkg)
        // This is the first state the service reports for the package once the view is attached.
        states.await(-1)
        val title = view.findViewById<TextView>(R.id.icon_ad_title)
        assertEquals("Icon app", title.text.toString())
        assertEquals(Color.BLUE, title.currentTextColor)
        // The iconSize attribute of 100 becomes the icon card's layout width.
        assertEquals(100, view.findViewById<View>(R.id.icon_ad_card).layoutParams.width)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.iv_ad_download).visibility)
        val media = view.findViewById<ImageView>(R.id.ad_media_view)
        // The picture is fetched from the local server off the main thread. The loop polls up to
        // 500 × 10 ms = 5 s, idling each round so that a bitmap set by a posted task gets applied.
        for (i in 0 until 500) if (media.drawable is BitmapDrawable) break else { Thread.sleep(10); idle() }
        assertTrue("picture loaded", media.drawable is BitmapDrawable)

        val cta = view.findViewById<DownloadProgressButton>(R.id.ad_cta_btn)
        assertEquals("Get", cta.text.toString())
        cta.performClick()
        // The first click starts the download, and the button then shows "0%".
        states.await(0)
        assertEquals("0%", cta.text.toString())
        later()
        cta.performClick()
        // A second click, one second later, yields state 2, after which the button reads "Resume".
        states.await(2)
        assertEquals("Resume", cta.text.toString())
        MarketDownloadService.stepMillis = 1
        later()
        cta.performClick()
        // The third click, with the step cut to 1 ms, runs on to state 5, and the button reads
        // "Open".
        states.await(5)
        assertEquals("Open", cta.text.toString())
        // Despite three clicks, each download and install event is reported exactly once.
        for (id in listOf("ad_download", "ad_download_result", "ad_install", "ad_install_result")) assertEquals(id, 1, events(id).size)
        assertEquals("1", events("ad_install_result").single().data["result"])
        // Every CTA click counts as an ad click, after the single exposure.
        assertEquals(listOf("expose", "click", "click", "click"), calls)

        icon.destroy()
        // Destroying an exposed icon ad reports one ad_close event.
        assertEquals(1, events("ad_close").size)
    }

    // Icon template branches: activity pause/resume, no network falls back to the click action, setCtaHidden
    @Test
    fun iconCtaPausesWithActivityFallsBackOfflineAndHides() {
        val pkg = "com.example.paused"
        iconSetup("icon_pos2")
        MarketDownloadService.stepMillis = 60_000
        val icon = MixTemplateIconAd(activity, iconAd("icon_pos2", pkg, ""))
        // Null attributes are accepted, and the view is still built.
        val view = icon.buildTemplateView(activity, null)!!
        activity.setContentView(view)
        val states = states(pkg)
        states.await(-1)
        val cta = view.findViewById<DownloadProgressButton>(R.id.ad_cta_btn)
        // Pausing the activity stops the ad's listener, so the click still moves the service to
        // state 0 but the button keeps "Get".
        controller.pause()
        cta.performClick()
        states.await(0)
        assertEquals("paused activity hears nothing", "Get", cta.text.toString())
        controller.resume()
        // heard after the ad's listener, which resume() adds again
        val resumed = states(pkg).apply { await(0) }
        assertEquals("0%", cta.text.toString())
        // paused, then resumed offline: the market fails (8) and the download failure is reported
        later()
        // Clicking again a second later gives state 2; the network is then removed before the next
        // click.
        cta.performClick()
        resumed.await(2)
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        later()
        cta.performClick()
        resumed.await(8)
        // Only the offline failure produced a download result, and its result is "0".
        assertEquals(listOf("0"), events("ad_download_result").map { it.data["result"] })

        val offline = MixTemplateIconAd(activity, iconAd("icon_pos2", "com.example.offline", ""))
        val offlineView = offline.buildTemplateView(activity, null)!!
        activity.setContentView(offlineView)
        val offlineStates = states("com.example.offline")
        offlineStates.await(-1)
        // Here the network is gone before the first click, so the click leaves the state at -1 and
        // is reported with area "4".
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        offlineView.findViewById<View>(R.id.ad_cta_btn).performClick()
        offlineStates.await(-1)
        assertTrue(StatService.events().any { it.data["area"] == "4" })

        val hidden = MixTemplateIconAd(activity, iconAd("icon_pos2", "com.example.hidden", ""))
        // setCtaHidden must be called before buildTemplateView for the built view to have its CTA
        // card gone.
        hidden.setCtaHidden()
        assertEquals(View.GONE, hidden.buildTemplateView(activity, null)!!.findViewById<View>(R.id.ad_cta_cardview).visibility)
    }
}
