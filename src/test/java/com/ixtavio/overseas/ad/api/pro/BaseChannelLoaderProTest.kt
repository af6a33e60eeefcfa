/*
 * Runs channel 5's loader directly against the local ad server and checks what each outcome leaves
 * behind: the LoaderNode stages recorded in the ChannelReqContext, and the ad_show or ad_exception
 * events reported for the reqId. A success passes every stage and reports code 0 with a cost for
 * each stage. A cloud-config ban for the region stops at Init, and a server address with a bad
 * port fails at Request as ERROR_OTHER.
 */
package com.ixtavio.overseas.ad.api.pro

import com.ixtavio.ad.overseas.base.cmn.ext.RegionTool
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro.LoaderNode
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.entry.nv.api.pro.AdChannelLoaderFactoryPro
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.events
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.params
import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import com.ixtavio.overseas.ad.strategy.api.cloudconfig.CloudJsonConfigUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class BaseChannelLoaderProTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = LoadEnv.start()
    }

    @After
    fun tearDown() {
        server.stop()
        // Clears any cloud config a test set, so a ban cannot reach the next test.
        CloudJsonConfigUtil.updateConfig(null)
    }

    companion object {
        /** A channel-5 load of the posId's first placement; returns the context (records) and the ads or the failure. */
        fun channelLoad(posId: String): Pair<ChannelReqContext, Result<List<*>>> {
            // Uses the posId's strategy and its first channel placement.
            val strategy = AdStrategyLoader.getInstance().getPosIdInfoDataNew(posId)
            // The record is read under the key "5_0" below.
            val ctx = ChannelReqContext("5_0", strategy.channelPosInfoDataList[0], params(posId), strategy, ConcurrentHashMap())
            // runCatching keeps the context even when requestAd throws, so the stages a failure
            // reached can still be checked.
            return ctx to runCatching { AdChannelLoaderFactoryPro.getChannelLoader(5).requestAd(ctx) }
        }
    }

    @Test
    fun requestAdReturnsTheAdsRecordsTheStagesAndReportsTheShow() {
        val (ctx, ads) = channelLoad("app_open")
        assertTrue(ads.getOrThrow().single() is IAppOpenAd)
        // A success records every LoaderNode, in declaration order.
        assertEquals(LoaderNode.entries, ctx.record["5_0"]!!.map { it.node })
        // single(): exactly one show report for the request's reqId.
        val show = events("ad_show", ctx.requestAdParams.reqId).single()
        assertEquals("0", show.data["code"])
        for (key in listOf("initCostTime", "preCostTime", "reqCostTime", "parseCostTime", "filterCostTime", "resCostTime", "costTime")) {
            // Each stage cost must appear as "key=" in timeStat; the whole string is the failure
            // message.
            assertTrue(show.data["timeStat"], show.data["timeStat"]!!.contains("$key="))
        }
    }

    @Test
    fun failingStagesBecomeChannelErrors() {
        // the cloud config forbids channel 5 in this region: refused at Init
        val region = RegionTool.getRegion(LoadEnv.context)
        // The ban is keyed by region, so it uses the region detected for this context.
        CloudJsonConfigUtil.updateConfig(JSONObject("""{"channelInitForbidden":{"$region":[5]}}"""))
        val (ctx, result) = channelLoad("app_open")
        assertEquals(ResponseErr.Show.Common.L2.CHANNEL_FORBIDDEN.value, (result.exceptionOrNull() as ChannelException).code)
        // The last stage reached is Init, so nothing after it ran.
        assertEquals(LoaderNode.Init, ctx.record["5_0"]!!.last().node)
        assertEquals("3002", events("ad_show", ctx.requestAdParams.reqId).single().data["code"])
        // Cleared at once so the next load is not refused at Init.
        CloudJsonConfigUtil.updateConfig(null)

        // a non-SDK exception (a bad port in the server address) becomes ERROR_OTHER and is reported
        AdInitCallbacks.onStartInit(LoadEnv.url.substringBeforeLast(':') + ":99999")
        // Port 99999 lies above 65535, and the request stage fails with the
        // IllegalArgumentException asserted below.
        val (ctx2, result2) = channelLoad("app_open")
        assertEquals(ResponseErr.Show.Common.L2.ERROR_OTHER.value, (result2.exceptionOrNull() as ChannelException).code)
        assertEquals(LoaderNode.Request, ctx2.record["5_0"]!!.last().node)
        // Unlike the ban, this failure also produces one ad_exception report.
        val report = events("ad_exception", ctx2.requestAdParams.reqId).single()
        assertEquals(ResponseErr.ExpFrom.FROM_SHOW.value.toString(), report.data["from"])
        assertTrue(report.data["exception"], report.data["exception"]!!.contains("IllegalArgumentException"))
    }
}
