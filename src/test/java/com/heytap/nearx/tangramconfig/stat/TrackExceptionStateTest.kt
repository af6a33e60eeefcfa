/*
 * Checks that TrackExceptionState registers its collector only once and that the collector's
 * filter judges a throwable by its own stack frames.
 */
package com.heytap.nearx.tangramconfig.stat

import com.heytap.nearx.track.TrackExceptionCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TrackExceptionStateTest {

    /**
     * Makes an exception whose single stack frame is in className, with an optional cause.
     */
    private fun thrownIn(className: String, cause: Throwable? = null) = RuntimeException(cause).apply {
        stackTrace = arrayOf(StackTraceElement(className, "run", "X.kt", 1))
    }

    @Test
    fun registersOnceAndReportsOnlyOwnFrames() {
        val context = RuntimeEnvironment.getApplication()
        TrackExceptionState.registerExceptionCollector(context, "1.0")
        // The second registration is ignored, so the module version stays 1.0.
        TrackExceptionState.registerExceptionCollector(context, "2.0")
        val process = TrackExceptionCollector.get(context, 20246).exceptionProcess!!
        assertEquals("1.0", process.getModuleVersion())

        val own = thrownIn("com.heytap.nearx.tangramconfig.datasource.ConfigsUpdateLogic")
        assertTrue(process.filter(Thread.currentThread(), own))
        // Only the top-level trace counts. An own frame in the cause does not make it reportable.
        assertFalse(process.filter(Thread.currentThread(), thrownIn("com.example.App", own)))
        // A null thread and a null throwable are rejected.
        assertFalse(process.filter(null, null))
    }
}
