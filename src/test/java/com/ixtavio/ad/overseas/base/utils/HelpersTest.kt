/*
 * Covers the small helpers: String extensions that parse JSON maps and join or split lists with a
 * divider, TimeUtil formatting with null, bad and concurrent input, the ThreadExt stack text,
 * ThreadExtUtils' choice of thread for tasks, and the safeUse lock extension when its block
 * throws.
 */
package com.ixtavio.ad.overseas.base.utils

import com.ixtavio.acs.st.cmn.third.id.IdHosts
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.ReentrantLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpersTest {
    @Test
    fun stringExt() {
        // JSON values become strings: 2 turns into "2", and JSON null stays null.
        assertEquals(mapOf("a" to "x", "b" to "2", "c" to null), """{"a":"x","b":2,"c":null}""".toMap())
        assertNull("not json".toMap())
        // Empty and non-JSON text give null, not an empty map.
        assertNull("".toMap())
        assertTrue("HTTPS://h".isHttps())
        assertFalse("http://h".isHttps())
        assertTrue("{}".isJson())
        // Only JSON objects count; an array is refused.
        assertFalse("[1]".isJson())
        assertEquals("a|b", listOf("a", "b").mergeListToStrByDivider())
        // A null list joins to "", and a null string splits to an empty list below.
        assertEquals("", null.mergeListToStrByDivider())
        // Empty pieces between dividers are kept.
        assertEquals(listOf("a", "", "b"), "a||b".splitStringToListByDivider())
        assertEquals(emptyList<String>(), null.splitStringToListByDivider())
    }

    @Test
    fun timeThreadsAndLock() {
        assertEquals(SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS", Locale.ENGLISH).format(Date(5_000)), TimeUtil.longToFormatTime(5_000L))
        // Null formats as time 0, while text that is not a number gives "".
        assertEquals(TimeUtil.longToFormatTime(0L), TimeUtil.longToFormatTime(null as Long?))
        assertEquals("", TimeUtil.longToFormatTime("12x"))
        // threads formatting at once each get their own time
        val wrong = AtomicInteger()
        val formatters = (1..4).map { t ->
            Thread {
                val own = SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS", Locale.ENGLISH)
                for (i in 0 until 2000) {
                    // Thread t starts at t × 86,400,000,000 ms, about 1000 days per thread, and
                    // steps just over an hour each time; for example t = 1, i = 1 gives
                    // 86,403,601,001. Any formatter state crossing threads would show up as a
                    // mismatch against the thread's own SimpleDateFormat.
                    val time = t * 86_400_000_000L + i * 3_601_001L
                    if (TimeUtil.longToFormatTime(time) != own.format(Date(time))) wrong.incrementAndGet()
                }
            }
        }
        formatters.forEach { it.start() }
        formatters.forEach { it.join() }
        assertEquals(0, wrong.get())
        // The stack text names the calling method.
        assertTrue(ThreadExt.getMethodStacktrace().contains("timeThreadsAndLock"))

        // main thread: to a pool; else in place
        val caller = Thread.currentThread()
        var ranOn: Thread? = null
        val done = CountDownLatch(1)
        // The latch makes the test wait for the pool thread before comparing.
        ThreadExtUtils.execBizTask { ranOn = Thread.currentThread(); done.countDown() }
        done.await()
        assertNotEquals(caller, ranOn)
        IdHosts.onBackground {
            val bg = Thread.currentThread()
            // ranOn is checked right after the call, so the task must already have run.
            ThreadExtUtils.execIoTask { ranOn = Thread.currentThread() }
            assertEquals(bg, ranOn)
        }

        val lock = ReentrantLock()
        // The exception does not reach the test, and the lock is released afterwards.
        lock.safeUse { throw IllegalStateException("boom") }
        assertFalse(lock.isLocked)
    }
}
