/*
 * Checks the step records AdRecordManager keeps for app-open loads. recordLoads runs two real
 * loads against the local ad server, waits for each callback, then flushes the records, which are
 * read back by posId and reqId. With recording on, a successful load runs from start to
 * mainSuccess, and a load with no ads records each stage of its failure with codes and timeouts.
 * With recording off, both lists are empty.
 */
package com.ixtavio.overseas.ad.api.inspect.record

import com.ixtavio.adserver.AdServer
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager
import com.ixtavio.overseas.ad.api.inspect.OvAdDebugManager.AdRecordManager
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.entry.api.AppOpenAdLoader
import com.ixtavio.overseas.ad.entry.nv.api.pro.Got
import com.ixtavio.overseas.ad.entry.nv.api.pro.LoadEnv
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
class AdRecorderTest {
    private lateinit var server: AdServer

    @Before
    fun setUp() {
        // Each test starts its own server; tearDown stops it and switches recording off.
        server = LoadEnv.start()
    }

    @After
    fun tearDown() {
        server.stop()
        OvAdDebugManager.setDebugOn(false)
    }

    /** Real app-open loads, one that succeeds and one the ad server holds no ads for; returns their reqIds. */
    private fun recordLoads(): Pair<String, String> {
        val reqIds = listOf("short_timeout" to 3000L, "no_ad" to 300L).map { (posId, timeout) ->
            val got = Got()
            // Each load gets its own params and so its own reqId, which keys its records.
            val p = params(posId, timeout)
            AppOpenAdLoader(LoadEnv.context, posId, got).loadAd(p)
            // Waits for the first callback, loaded or error, so both loads have finished before
            // the flush.
            waitFor { got.first() }
            p.reqId
        }
        // Records are read only after this flush.
        LoadEnv.flushRecords()
        return reqIds[0] to reqIds[1]
    }

    @Test
    fun recordsEachLoadStepWhileRecordingIsOn() {
        OvAdDebugManager.setDebugOn(true)
        val (ok, noAd) = recordLoads()
        val success = AdRecordManager.getRecords("short_timeout", ok)
        // Every record list begins with the start stage.
        assertEquals("start", success.first().stage)
        // the timeout is the smaller positive of the app's (3000) and the strategy's (500)
        assertEquals("mainSuccess" to 500L, success.last().stage to success.last().timeout)

        val failure = AdRecordManager.getRecords("no_ad", noAd)
        // The no-ad load records the channel starting and failing before the main failure.
        assertEquals(listOf("start", "channelStart", "channelFail", "mainFailure"), failure.map { it.stage })
        // The channel failure carries NO_AD, while the main failure below carries the pool-empty
        // code.
        assertEquals(ResponseErr.Show.Common.L2.NO_AD.value, failure[2].code)
        // 300 is the app's own timeout for this posId.
        assertEquals(ResponseErr.Res.L2.Pool.GET_CACHE_POOL_EMPTY.value to 300L, failure[3].code to failure[3].timeout)
    }

    @Test
    fun recordingOffRecordsNothing() {
        val (ok, noAd) = recordLoads()
        // The same loads with recording off leave both record lists empty.
        assertTrue(AdRecordManager.getRecords("short_timeout", ok).isEmpty() && AdRecordManager.getRecords("no_ad", noAd).isEmpty())
    }
}
