/*
 * Checks that MixAdEventLogger and the ad's own report methods write one log line per event,
 * tagged "MixAdData " followed by the event text. Every message carries each id filled into the ad
 * data together with the position type and style names. The reports are logged asynchronously, so
 * the test queues a callback with AdLogUtils.delayAsyncLog and waits up to ten seconds for it
 * before reading ShadowLog. A null ad is logged at error level under the caller's tag, with a
 * message starting "AD IS NULL".
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.ext

import android.util.Log
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAdData
import com.ixtavio.overseas.ad.biz.mix.interapi.ad.template.MixBannerTemplateAd
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MixAdEventLoggerTest {
    @Test
    fun eachReportLogsTheAdsIdsAndANullAdIsNamed() {
        ShadowLog.clear()
        // posType 2 and posStyle 1 are expected to appear in the logs as PosType:BANNER and
        // PosStyle:BANNER.
        val data = MixAdData(JSONObject("""{"id":"e1","posType":2,"posStyle":1}""")).apply { fill("pos9", "pl9", "req9", "media9", "chain9") }
        val ad = MixBannerTemplateAd(RuntimeEnvironment.getApplication(), data)
        MixAdEventLogger.reportExposure(ad)
        MixAdEventLogger.reportClick(ad, ActionArea.ACTION_AREA_MEDIA, "x")
        ad.reportClose("r")
        ad.reportDismissed()
        ad.reportError(7, "boom")
        MixAdEventLogger.logEvent(null, "EVT")
        val done = CountDownLatch(1)
        AdLogUtils.delayAsyncLog { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))

        val logs = ShadowLog.getLogs()
        for (event in listOf("AD_EXPOSE", "AD_CLICK onAdClicked actionArea:ACTION_AREA_MEDIA, x", "AD_CLOSE onAcClose extMsg:r",
            "AD_DISMISSED", "AD_ERROR onAdError errCode:7, errMsg:boom")) {
            val msg = logs.single { it.tag.startsWith("MixAdData ") && event in it.tag }.msg
            for (part in listOf("AdPosId:pos9", "placementId:pl9", "mediaReqId:media9", "reqId:req9", "chainId:chain9", "PosType:BANNER", "PosStyle:BANNER")) {
                assertTrue("$event $part", part in msg)
            }
        }
        assertTrue(logs.any { it.tag == "EVT" && it.type == Log.ERROR && it.msg.startsWith("AD IS NULL") })
    }
}
