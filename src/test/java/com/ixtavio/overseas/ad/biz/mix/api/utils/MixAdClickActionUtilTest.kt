/*
 * Drives MixAdClickActionUtil's click routing under Robolectric, where only intents that some
 * registered activity resolves can start. The ad's typeCode picks the route. "2" opens an
 * installed app by deeplink or launcher, or else downloads through Google Play or a market
 * package, or else opens the target URL. "1" and "3" try the deeplink, then the target URL. "10"
 * opens the one-link URL in the inner WebView or a browser, and other codes open nothing. Each
 * click is judged by the next intent recorded as started and by the ad_click events in
 * StatService, read as eventType/jumpResult. A delegate can take over URL opening and downloads,
 * and a lock-screen click waits for the keyguard.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.app.Activity
import android.app.Application
import android.app.KeyguardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.util.Log
import org.robolectric.RuntimeEnvironment
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.ad.overseas.base.webview.WebContainerActivity
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.IDownloadResultCallback
import com.ixtavio.overseas.ad.api.delegate.AdUrlType
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate
import com.ixtavio.stat.StatService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** An ad whose typeCode and URLs a test picks. */
class TestAd(
    private val type: String?, private val pkg: String? = "com.example.app", private val dpl: String? = null,
    private val edl: String? = null, private val target: String? = TARGET, private val one: String? = null,
    private val store: Int = 1
) : IAdEntity {
    /**
     * Fixed ids for every ad; only the fields passed to the constructor vary between tests.
     */
    override fun getPosId() = "pos1"
    override fun getPlacementId() = "place1"
    override fun getChannel() = "5"
    override fun getTraceId() = "trace1"
    override fun getTitle() = "title"
    override fun getPkg() = pkg
    override fun getTypeCode() = type
    override fun getDplUrl() = dpl
    override fun getEdlUrl() = edl
    /**
     * Defaults to TARGET, so every ad has a target URL to fall back on unless a test passes null.
     */
    override fun getTargetUrl() = target
    override fun getOnelinkUrl() = one
    /**
     * store 2 together with a Play edl URL sends a not-installed app to Google Play in these
     * tests; the default 1 leads to the market package.
     */
    override fun getStoreType() = store
    override fun getH5Engine() = 0

    companion object {
        /**
         * The landing URL shared by all ads; tests register a browser for it when the fallback
         * must succeed.
         */
        const val TARGET = "https://example.com/land"
    }
}

/** The app's delegate: answers URL opens in turn, and downloads with [download] (null: URLs only). */
class TestDelegate(private vararg val answers: Boolean, private val download: Boolean? = null) : IMixAdActionTemplateDelegate {
    /**
     * Each delegate call in order, as "urlType url" or "detail url pkg", so a test can check which
     * routes were tried.
     */
    val calls = mutableListOf<String>()
    /**
     * Index of the next answer; a URL open past the given answers throws, so each test gives at
     * least as many answers as the calls it expects.
     */
    private var answered = 0
    override fun executeBrowserWeb(url: String?, urlType: AdUrlType, callback: (AdUrlType, Boolean) -> Unit) {
        calls += "$urlType $url"
        // The answer goes back synchronously, before executeBrowserWeb returns.
        callback(urlType, answers[answered++])
    }
    /**
     * True only when no download answer was given.
     */
    override fun justDelegateExecuteBrowserWeb() = download == null
    override fun jumpDownloadDetail(detail: IMixAdActionTemplateDelegate.Detail, callback: IDownloadResultCallback) {
        calls += "detail ${detail.url} ${detail.pkg}"
        // Answers with the download result the test chose.
        callback.onResult(download!!)
    }
}

@RunWith(RobolectricTestRunner::class)
class MixAdClickActionUtilTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use reads the shadow of the current package manager.
     */
    private val pm get() = shadowOf(app.packageManager)

    @Before
    fun setUp() {
        // Gives the code under test the application context.
        ContextHelper.setAppContext(app)
        // Drops events from earlier tests so the reports start empty.
        StatService.clear()
        // Only intents some activity takes may start, as on a device.
        shadowOf(app).checkActivities(true)
    }

    /**
     * Registers one activity that resolves exactly this intent; its package is the intent's own or
     * "h", so a package-bound intent resolves only inside that package.
     */
    private fun handles(intent: Intent) = pm.addResolveInfoForIntent(intent, ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = intent.`package` ?: "h"; name = "h.A" }
    })

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    /**
     * Tests register this browsable form when a target or one-link URL must open.
     */
    private fun browser(url: String) = view(url).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * A media-area click from the application by default; lock asks the util to deal with the
     * keyguard first.
     */
    private fun click(ad: IAdEntity?, delegate: IMixAdActionTemplateDelegate? = null, context: Context = app, lock: Boolean = false) =
        MixAdClickActionUtil.onMixAdClick(context, ActionArea.ACTION_AREA_MEDIA, ad, delegate, lock)

    private fun started(): String? = shadowOf(app).nextStartedActivity?.let { "${it.component?.className ?: it.`package`} ${it.dataString}" }

    /** eventType/jumpResult of each click report since the last call. */
    private fun clicks(): List<String> = StatService.events().filter { it.eventId == "ad_click" }
        .map { "${it.data["eventType"]}/${it.data["jumpResult"]}" }.also { StatService.clear() }

    /**
     * Unlike clicks(), this leaves the events in place.
     */
    private fun downloads() = StatService.events().filter { it.eventId == "ad_download" }.map { it.data["jumpResult"] }

    @Test
    fun appAdOpensInstalledAppByDeeplinkOrLauncher() {
        val main = ComponentName("com.example.app", "com.example.app.Main")
        // An installed app with a launcher activity, plus some app that takes the deeplink.
        pm.addActivityIfNotPresent(main)
        pm.addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        handles(view("example://open"))

        // The deeplink resolves, so it starts as an implicit intent, reported as 1/0.
        click(TestAd("2", dpl = "example://open"))
        assertEquals("null example://open", started())
        assertEquals(listOf("1/0"), clicks())
        // A deeplink no app takes falls back to the launcher activity.
        click(TestAd("2", dpl = "example://gone"))
        // The launcher intent names its class and carries no data; the report is 1/0, just as for
        // the deeplink.
        assertEquals("com.example.app.Main null", started())
        assertEquals(listOf("1/0"), clicks())
    }

    @Test
    fun appAdNotInstalledDownloadsByPlayOrMarketElseOpensTarget() {
        val play = "https://play.google.com/store/apps/details?id=com.other.app"
        // The Play URL resolves only inside the Play package.
        handles(view(play).setPackage("com.android.vending"))
        // Not installed, with store 2 and a Play edl URL: the URL opens in Google Play, reported
        // as 3/0.
        click(TestAd("2", pkg = "com.other.app", edl = play, store = 2))
        assertEquals("com.android.vending $play", started())
        assertEquals(listOf("3/0"), clicks())

        // With the market package installed and taking market: URLs, an ad with no edl URL opens
        // its market details page by pkg.
        pm.addActivityIfNotPresent(ComponentName("com.heytap.market", "m.Main"))
        handles(view("market://details?id=com.other.app").setPackage("com.heytap.market"))
        click(TestAd("2", pkg = "com.other.app"))
        assertEquals("com.heytap.market market://details?id=com.other.app", started())
        // The download route is recorded with dlType 1 here.
        assertEquals("1", StatService.events().last().data["dlType"])
        assertEquals(listOf("3/0"), clicks())

        // With no market package and no edl URL, only the target URL remains, here opened by a
        // browser: 2/0.
        pm.removePackage("com.heytap.market")
        handles(browser(TestAd.TARGET))
        click(TestAd("2", pkg = "com.other.app"))
        assertEquals("null ${TestAd.TARGET}", started())
        assertEquals(listOf("2/0"), clicks())
    }

    @Test
    fun deeplinkAdFallsBackToTargetUrl() {
        handles(view("example://deal"))
        // A type-3 ad with a resolvable deeplink opens it: 1/0.
        click(TestAd("3", dpl = "example://deal"))
        assertEquals("null example://deal", started())
        assertEquals(listOf("1/0"), clicks())

        // Neither the deeplink nor the target URL opens: a target URL error, nothing started.
        click(TestAd("1", dpl = "example://none"))
        assertNull(started())
        assertEquals(listOf("2/2"), clicks())

        // Once a browser takes the target URL, the same ad opens it: 2/0.
        handles(browser(TestAd.TARGET))
        click(TestAd("1", dpl = "example://none"))
        assertEquals("null ${TestAd.TARGET}", started())
        assertEquals(listOf("2/0"), clicks())
    }

    @Test
    fun oneLinkOpensInnerWebViewElseBrowser() {
        val one = "https://one.example/x"
        // In a normal app the one-link URL goes to WebContainerActivity, passed as EXTRA_URL, with
        // no browser needed.
        click(TestAd("10", one = one))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(WebContainerActivity::class.java.name, intent.component?.className)
        assertEquals(one, intent.getStringExtra(WebContainerActivity.EXTRA_URL))
        assertEquals(listOf("5/0"), clicks())

        // A system app gets no inner WebView; with no browser either, a one-link error.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_SYSTEM
        // The flag stays set for the rest of this test, so later clicks also skip the WebView.
        click(TestAd("10", one = one))
        assertNull(started())
        assertEquals(listOf("5/3"), clicks())
        handles(browser(one))
        // A browser now takes the URL, so the system app opens it there: 5/0.
        click(TestAd("10", one = one))
        assertEquals("null $one", started())
        assertEquals(listOf("5/0"), clicks())

        // With no one-link URL at all, the click fails with 5/3 even though a browser is
        // registered.
        click(TestAd("10"))
        assertEquals(listOf("5/3"), clicks())
    }

    @Test
    fun unknownTypeAndNullAdOpenNothing() {
        // Code 7 matches no route: event type 0, result 5, nothing started.
        click(TestAd("7"))
        assertNull(started())
        assertEquals(listOf("0/5"), clicks())

        // A null ad does not throw out of the call: the NullPointerException is logged as a
        // warning and reported once as ad_exception with from "4".
        click(null)
        assertNull(started())
        assertTrue(ShadowLog.getLogsForTag(MixAdClickActionUtil.TAG).any { it.type == Log.WARN && it.throwable is NullPointerException })
        assertEquals("4", StatService.events().single { it.eventId == "ad_exception" }.data["from"])
    }

    @Test
    fun delegateOpensUrlsAndDownloads() {
        val ok = TestDelegate(true)
        // One true answer: the delegate opens the deeplink itself and the util starts nothing.
        click(TestAd("3", dpl = "example://deal"), ok)
        assertEquals(listOf("URL_DEEPLINK example://deal"), ok.calls)
        assertEquals(listOf("1/0"), clicks())

        val fails = TestDelegate(false, false)
        // Two false answers: the deeplink and then the target URL are both offered to the delegate
        // and both fail, giving 2/2.
        click(TestAd("3", dpl = "example://deal"), fails)
        assertEquals(listOf("URL_DEEPLINK example://deal", "URL_NORMAL ${TestAd.TARGET}"), fails.calls)
        assertEquals(listOf("2/2"), clicks())

        // No URL answers but a download answer of true: the not-installed app goes to
        // jumpDownloadDetail with the market details URL and pkg, reported as download result 0
        // and click 3/0.
        val downloads = TestDelegate(download = true)
        click(TestAd("2", pkg = "com.other.app"), downloads)
        assertEquals(listOf("detail market://details?id=com.other.app com.other.app"), downloads.calls)
        assertEquals(listOf("0"), downloads())
        assertEquals(listOf("3/0"), clicks())

        val noDownload = TestDelegate(true, download = false)
        // The download answer false sends the click on to the target URL, which the delegate
        // opens: 2/0.
        click(TestAd("2", pkg = "com.other.app"), noDownload)
        assertEquals("URL_NORMAL ${TestAd.TARGET}", noDownload.calls.last())
        assertEquals(listOf("2/0"), clicks())
        // No click in this test started an intent, since started() would return the first one
        // still pending.
        assertNull(started())
    }

    @Test
    fun lockScreenAppUnlocksBeforeOpening() {
        // The click comes from a started activity, and that activity's own started intents are
        // checked.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        handles(view("example://deal"))

        // With lock set and the keyguard locked, nothing starts yet.
        click(TestAd("3", dpl = "example://deal"), context = activity, lock = true)
        assertNull(shadowOf(activity).nextStartedActivity)
        keyguard.setKeyguardLocked(false)
        // Unlocking lets the held deeplink start on the activity; it is still reported as 1/0.
        assertEquals("example://deal", shadowOf(activity).nextStartedActivity.dataString)
        assertEquals(listOf("1/0"), clicks())
    }

    @Test
    fun standardClickTriesDeeplinkThenEdlThenTarget() {
        val edl = "https://dl.example/app.apk"
        val ad = TestAd("3")
        handles(view(edl))
        // The deeplink fails and the edl URL resolves, so the edl URL opens: a single 3/0, with no
        // separate deeplink report.
        MixAdClickActionUtil.onMixStandardAdClick(app, ActionArea.ACTION_AREA_CTA, ad, false, "example://none", edl, TestAd.TARGET)
        assertEquals("null $edl", started())
        assertEquals(listOf("3/0"), clicks())

        // No edl URL: the failed deeplink is reported, then the target URL.
        handles(browser(TestAd.TARGET))
        MixAdClickActionUtil.onMixStandardAdClick(app, ActionArea.ACTION_AREA_CTA, ad, false, "example://none", null, TestAd.TARGET)
        assertEquals("null ${TestAd.TARGET}", started())
        assertEquals(listOf("1/1", "2/0"), clicks())

        handles(view("example://deal"))
        // The raw-ad entry takes the deeplink from the ad itself.
        MixAdClickActionUtil.onMixAdClickForRawAd(app, ActionArea.ACTION_AREA_CTA, TestAd("3", dpl = "example://deal"), false, null)
        assertEquals("null example://deal", started())
        assertEquals(listOf("1/0"), clicks())

        val delegate = TestDelegate(false, true)
        // With a delegate every step goes through it: the deeplink is refused and the edl URL
        // accepted, giving 3/0.
        MixAdClickActionUtil.onMixStandardAdClick(app, ActionArea.ACTION_AREA_CTA, ad, false, "example://none", edl, TestAd.TARGET, null, delegate)
        assertEquals(listOf("URL_DEEPLINK example://none", "URL_EDLURL $edl"), delegate.calls)
        assertEquals(listOf("3/0"), clicks())

        val play = TestAd("2", edl = "https://play.google.com/store/apps/details?id=com.example.app")
        // Returns whether the Play intent could start: false until the Play package resolves the
        // edl URL, true after.
        assertFalse(MixAdClickActionUtil.downloadAppByGooglePlay(app, play))
        handles(view(play.edlUrl!!).setPackage("com.android.vending"))
        assertTrue(MixAdClickActionUtil.downloadAppByGooglePlay(app, play))
    }
}
