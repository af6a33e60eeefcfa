/*
 * Exercises RateLimitManager against real SharedPreferences. It covers the codes allowInvokeCode
 * returns per config, separation by tag and method, history restored from and saved to
 * preferences, and the purge of stale stored queues. The tests share the singleton and one
 * preferences file.
 */
package com.heytap.mspsdk.ratelimit

import android.content.Context
import android.content.SharedPreferences
import com.heytap.mspsdk.core.SdkRunTime
import com.heytap.mspsdk.executor.ThreadExecutor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RateLimitManagerTest {
    private val module = RateLimitManagerTest::class.java
    private lateinit var sp: SharedPreferences

    @Before
    fun setUp() {
        SdkRunTime.getInstance().init(RuntimeEnvironment.getApplication())
        sp = RuntimeEnvironment.getApplication().getSharedPreferences(
            RateLimitUtil.spliceProcessNameToStr(RateLimitUtil.MSP_SP_FILE_RATE_LIMIT_STRATEGY), Context.MODE_PRIVATE)
    }

    @After
    fun flush() {
        // Posts a no-op to ThreadExecutor and waits up to 10 s for it, as a barrier behind
        // background work queued there earlier. The assert fails if the no-op never runs.
        val done = CountDownLatch(1)
        ThreadExecutor.getInstance().execute { done.countDown() }
        assertTrue(done.await(10, TimeUnit.SECONDS))
    }

    // A new manager holds no queues, as after a restart.
    private fun restart(strategy: RateLimitStrategy) = RateLimitManager::class.java.getDeclaredConstructor()
        .run { isAccessible = true; newInstance() }.apply { updateRateLimitStrategy(module, "t", strategy) }

    private fun key(methodId: Int) = RateLimitUtil.getKey(module, "t", methodId)

    @Test
    fun allowInvokeCodeGivesEachCode() {
        val manager = RateLimitManager.getInstance()
        val configs = mapOf(
            1 to RateLimitConfig(2, 3600, 0), 2 to RateLimitConfig(5, 3600, 3600),
            4 to RateLimitConfig(0, 60, 0), 5 to RateLimitConfig(1, 0, 0), 6 to RateLimitConfig(1, 60, -1))
        // The asserts below give the codes. 0 means allowed. -2 means the window already holds the
        // maximum, so config 1 allows two calls. -1 means the minimum gap since the last call has
        // not passed, so config 2 allows one. -3 is given for a zero count, a zero window or a
        // negative gap, as in configs 4 to 6. Method 3 has no config and is never limited.
        manager.updateRateLimitStrategy(module, "codes") { configs[it] }
        fun code(methodId: Int, tag: String = "codes") = manager.allowInvokeCode(module, tag, methodId)

        assertEquals(listOf(0, 0, -2), listOf(code(1), code(1), code(1)))
        assertEquals(listOf(0, -1), listOf(code(2), code(2)))
        assertEquals(listOf(0, 0), listOf(code(3), code(3)))
        assertEquals(listOf(-3, -3, -3), listOf(code(4), code(5), code(6)))
        // The same method under another tag keeps its own history.
        assertEquals(0, code(1, "other"))

        manager.removeRateLimitStrategy(module, "codes")
        assertEquals(0, code(1))
        manager.updateRateLimitStrategy(module, "codes") { configs[it] }
        // Method 1's queue outlived the removal, so the re-added config finds its window full.
        assertEquals(-2, code(1))
        // A null strategy acts like a removal.
        manager.updateRateLimitStrategy(module, "codes", null)
        assertEquals(0, code(1))
    }

    @Test
    fun concurrentCallsForOtherMethodsDoNotBreakEachOther() {
        val manager = RateLimitManager.getInstance()
        manager.updateRateLimitStrategy(module, "par") { RateLimitConfig(100000, 3600, 0) }
        val codes = CopyOnWriteArrayList<Any>()
        val threads = listOf(1, 2).map { methodId ->
            Thread { repeat(1000) { codes += runCatching { manager.allowInvokeCode(module, "par", methodId) }.getOrElse { it } } }
        }
        threads.forEach { it.start() }
        threads.forEach { it.join() }
        assertEquals(2000, codes.size)
        assertEquals(emptyList<Any>(), codes.filter { it != 0 })
    }

    @Test
    fun historyIsRestoredFromAndSavedToPreferences() {
        val now = System.currentTimeMillis()
        sp.edit().putString(key(1), "${now - 1000}")
            .putString(key(2), "${now - 200000},${now - 100000}")
            .putString(key(3), "${now - 700000},${now - 100000}")
            .putString(key(4), "x,,${now - 1000}").apply()
        // Methods 1 to 3 get maxCalls 2, a 600 s window and a 30 s gap. Method 1's call 1 s ago is
        // inside the gap. Method 2 has two calls within 600 s. Method 3's 700 s old call leaves
        // the window, and the 100 s old one remains.
        val strategy = RateLimitStrategy { if (it == 4) RateLimitConfig(1, 60, 0) else RateLimitConfig(2, 600, 30) }
        val manager = restart(strategy)

        // Restored: inside the interval, window full, stale head dropped.
        assertEquals(listOf(-1, -2, 0), listOf(1, 2, 3).map { manager.allowInvokeCode(module, "t", it) })
        flush()
        // After the allowed call, method 3's saved list is the surviving old time followed by the
        // new call's time.
        val saved = sp.getString(key(3), "")!!.split(",")
        assertEquals("${now - 100000}", saved[0])
        assertEquals(2, saved.size)
        // Unparseable item reads as 0 and is pruned, empty item skipped; one live record fills maxCalls 1.
        assertEquals(-2, manager.allowInvokeCode(module, "t", 4))
        flush()
        // The first save was just made, so this change waits for the 30 s throttle.
        assertEquals("x,,${now - 1000}", sp.getString(key(4), ""))

        // The saved call of method 3 survives a restart.
        assertEquals(-1, restart(strategy).allowInvokeCode(module, "t", 3))
    }

    @Test
    fun deleteRemoteTimeDataFromSpPurgesStaleQueues() {
        val now = System.currentTimeMillis()
        // Both values start with the old time 1, so only the last entry decides staleness:
        // DELETE_INTERVAL plus a minute old for stale, one minute for recent.
        val stale = "1,${now - RateLimitUtil.DELETE_INTERVAL - 60000}"
        sp.edit().putString("stale", stale).putString("recent", "1,${now - 60000}").putString("empty", "").apply()
        val manager = restart { null }

        manager.deleteRemoteTimeDataFromSp()
        flush()
        assertFalse(sp.contains("stale"))
        // An empty value is kept.
        assertTrue(sp.contains("recent") && sp.contains("empty"))
        // The saved clean-up time is what blocks the second run below.
        assertTrue(sp.getLong(RateLimitUtil.MSP_SP_KEY_RATE_LIMIT_CLEAR_UP_TIME, 0) >= now)

        // Runs at most once per DELETE_INTERVAL.
        sp.edit().putString("stale", stale).apply()
        manager.deleteRemoteTimeDataFromSp()
        flush()
        assertTrue(sp.contains("stale"))
    }
}
