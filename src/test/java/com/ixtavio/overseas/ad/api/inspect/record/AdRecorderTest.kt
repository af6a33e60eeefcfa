package com.ixtavio.overseas.ad.api.inspect.record

import com.ixtavio.ad.overseas.base.cmn.ext.RegionTool
import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager.AdRecordManager
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderProTest.Companion.channelLoad
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.StrategyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv.params
import com.ixtavio.overseas.ad.strategy.api.cloudconfig.CloudJsonConfigUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRecorderTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        server = LoadEnv.start()
    }

    @After
    fun tearDown() {
        server.stop()
        OvAdDebugManager.setDebugOn(false)
        CloudJsonConfigUtil.updateConfig(null)
    }

    private fun stages(posId: String, reqId: String) = AdRecordManager.getRecords(posId, reqId).map { it.stage }

    /** Records a whole load: channel loads (one refused), start and both main-chain results; returns the reqIds. */
    private fun recordLoads(): List<String> {
        val (ok, ads) = channelLoad("app_open")
        val region = RegionTool.getRegion(LoadEnv.context)
        CloudJsonConfigUtil.updateConfig(JSONObject("""{"channelInitForbidden":{"$region":[5]}}"""))
        val (refused, _) = channelLoad("app_open")
        CloudJsonConfigUtil.updateConfig(null)
        LoadEnv.flushRecords()
        val strategyTimeout = params("short_timeout", timeout = 3000) // strategy 500
        val appTimeout = params("short_timeout", timeout = 300)
        val noTimeout = params("app_open")
        AdRecorder.startAdLoad(strategyTimeout)
        @Suppress("UNCHECKED_CAST")
        AdRecorder.recordMainChainAdLoadSuccess(ReqContext(strategyTimeout), ads.getOrThrow() as List<IMultipleAd>, mapOf("costTime" to 1L))
        AdRecorder.recordMainChainAdLoadFailure(
            ReqContext(appTimeout), StrategyException(ResponseErr.Res.L2.Strategy.NO_CHANNEL), emptyMap()
        )
        AdRecorder.recordMainChainAdLoadFailure(ReqContext(noTimeout), RuntimeException("x"), emptyMap())
        return listOf(ok.requestAdParams.reqId, refused.requestAdParams.reqId, strategyTimeout.reqId, appTimeout.reqId, noTimeout.reqId)
    }

    @Test
    fun j10_recordsEachLoadStepWhileRecordingIsOn() {
        OvAdDebugManager.setDebugOn(true)
        val (ok, refused, strategyTimeout, appTimeout, noTimeout) = recordLoads()
        assertEquals(listOf("channelStart", "channelSuccess"), stages("app_open", ok))
        val fail = AdRecordManager.getRecords("app_open", refused)
        assertEquals(listOf("channelStart", "channelFail"), fail.map { it.stage })
        assertEquals(ResponseErr.Show.Common.L2.CHANNEL_FORBIDDEN.value, fail[1].code)
        assertTrue(fail[1].nodes!!.map { it.first }.containsAll(listOf("Start", "Init")))

        val main = AdRecordManager.getRecords("short_timeout", strategyTimeout)
        assertEquals(listOf("start", "mainSuccess"), main.map { it.stage })
        // the timeout is the smaller positive of the app's and the strategy's, else -1
        assertEquals(500L, main[1].timeout)
        val failure = AdRecordManager.getRecords("short_timeout", appTimeout).single()
        assertEquals(ResponseErr.Res.L2.Strategy.NO_CHANNEL.value to 300L, failure.code to failure.timeout)
        val other = AdRecordManager.getRecords("app_open", noTimeout).single()
        assertEquals(-1 to -1L, other.code to other.timeout)
    }

    @Test
    fun recordingOffRecordsNothing() {
        val reqIds = recordLoads()
        assertTrue(reqIds.all { stages("app_open", it).isEmpty() && stages("short_timeout", it).isEmpty() })
    }
}
