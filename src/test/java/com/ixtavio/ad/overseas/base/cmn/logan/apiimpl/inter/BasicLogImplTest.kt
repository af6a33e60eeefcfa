/*
 * Checks BasicLogImpl's console output. A logger prints a message only at or above its console
 * level (level 6 printed nothing), under the base tag, as Util.getDetailMsg text cut into pieces
 * of 3072 characters, and it refuses uploads through the listener. Two switches force level 1: the
 * AdBaseLogDebug tag being loggable at VERBOSE, and a marker file in the app's external files dir
 * that is present when the logger is built. OpenIdUtil answers empty and false here.
 */
package com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.inter

import android.util.Log
import com.ixtavio.ad.overseas.base.cmn.logan.api.IUploaderListener
import com.ixtavio.ad.overseas.base.cmn.logan.api.LogInitParams
import com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.LogDebug
import com.ixtavio.ad.overseas.base.cmn.logan.apiimpl.msg.LogPrintMsg
import com.ixtavio.ad.overseas.base.cmn.logan.utils.OpenIdUtil
import com.ixtavio.ad.overseas.base.cmn.logan.utils.Util
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class BasicLogImplTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an initialised logger; level is the console level under test.
     */
    private fun logger(level: Int) =
        BasicLogImpl().apply { init(LogInitParams().also { it.context = app; it.baseTag = "T"; it.consoleLogLevel = level }) }

    private fun msg(level: Int, text: String) = LogPrintMsg().also { it.logLevel = level; it.tag = "tag"; it.msg = text }

    private fun printed() = ShadowLog.getLogsForTag("T").map { it.type to it.msg }

    @Test
    fun printsFromTheSetLevelInPieces() {
        LogDebug.enableDebug()
        // A logger that was never initialised takes a message without throwing.
        BasicLogImpl().log(msg(5, "unset"))
        val log = logger(3)
        log.log(msg(2, "low"))
        log.log(msg(3, "info"))
        log.log(msg(6, "none"))
        // Only the level-3 message printed, as Log.INFO; level 2 is below the set level and level
        // 6 printed nothing.
        assertEquals(listOf(Log.INFO to Util.getDetailMsg(msg(3, "info"))), printed())
        ShadowLog.clear()
        val long = msg(5, "x".repeat(7000))
        log.log(long)
        assertEquals(Util.getDetailMsg(long), printed().joinToString("") { it.second })
        // The detail text of 7000 x's is cut into 3072-character pieces, so the first two are full
        // and the rest follows; joined together they give the whole text.
        assertEquals(listOf(3072, 3072), printed().take(2).map { it.second.length })
        var reason = ""
        log.tryUpload(null, IUploaderListener { reason = it })
        assertEquals("basicLog cannot support upload log!", reason)
    }

    @Test
    fun hiddenDebugSwitchesForceLevelOne() {
        // With this tag loggable at VERBOSE, a logger set to 5 and then to 4 still prints level 1.
        ShadowLog.setLoggable("AdBaseLogDebug", Log.VERBOSE)
        val log = logger(5)
        log.setConsoleLogLevel(4)
        log.log(msg(1, "v"))
        // Level 1 prints as VERBOSE, in the form "[thread] tag: text".
        assertEquals(listOf(Log.VERBOSE to "[${Thread.currentThread().name}] tag: v"), printed())
        // At INFO the tag switch is off, so below only the marker file can force the level.
        ShadowLog.setLoggable("AdBaseLogDebug", Log.INFO)
        val marker = File(app.getExternalFilesDir(null), ".ad_base_log_debug")
        marker.createNewFile()
        val byApp = logger(5)
        // The marker is deleted right after init, yet byApp still prints level 2: the file counts
        // only when the logger is built.
        marker.delete()
        byApp.log(msg(2, "d"))
        // Level 2 prints as Log.DEBUG.
        assertEquals(Log.DEBUG, printed().last().first)
        assertEquals("", OpenIdUtil.getDUID(app) + OpenIdUtil.getOUID(app))
        assertFalse(OpenIdUtil.isSupportedOpenId(app) || OpenIdUtil.getOUIDStatus(app))
    }
}
