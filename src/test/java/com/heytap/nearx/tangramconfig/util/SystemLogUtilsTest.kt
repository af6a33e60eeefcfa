/*
 * Checks SystemLogUtils' hourly cap on info logs, the cap's persistence in preferences across
 * simulated restarts, and the repair-count store.
 */
package com.heytap.nearx.tangramconfig.util

import android.util.Log
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SystemLogUtilsTest {

    // a new process: the window is read again from preferences on first use
    private fun restart() {
        // Clears the private static initialized flag by reflection, so the next call reloads the
        // count and the window start from SPUtils.
        SystemLogUtils::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun infoCappedPerHourWindowRestoredAfterRestart() {
        SPUtils.init(RuntimeEnvironment.getApplication())
        restart()
        // Of 250 attempts, at most 200 print. The count stops at 200, so refused calls are not
        // counted.
        assertTrue((1..250).count { SystemLogUtils.i("SystemLogUtilsTest", "info $it") } <= 200)
        assertEquals(200, SystemLogUtils.getCurrentWindowCallCount())
        // Error logs still print after the cap is reached.
        SystemLogUtils.e("SystemLogUtilsTest", "errors are never capped")
        assertTrue(ShadowLog.getLogsForTag("SystemLogUtilsTest").any { it.type == Log.ERROR })

        restart()
        assertEquals(200, SystemLogUtils.getCurrentWindowCallCount())
        assertFalse(SystemLogUtils.i("SystemLogUtilsTest", "still capped"))

        // Moving the window start two hours back expires it, so the reload starts from a count of
        // 0.
        SPUtils.updateSpLong("system_log_window_start_time", System.currentTimeMillis() - 2 * 3_600_000L)
        restart()
        assertEquals(0, SystemLogUtils.getCurrentWindowCallCount())
        assertTrue(SystemLogUtils.i("SystemLogUtilsTest", "a new hour"))

        // Repair counts round-trip per key.
        SystemLogUtils.saveRepairDatabaseCount("repair_db_demo", 2)
        assertEquals(2, SystemLogUtils.getRepairDatabaseCount("repair_db_demo"))
    }
}
