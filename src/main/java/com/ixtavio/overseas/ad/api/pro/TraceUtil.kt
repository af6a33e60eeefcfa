/*
 * Wraps Android's async trace sections. A thread-local map from section name to cookie pairs each
 * end with the start that made it.
 */
package com.ixtavio.overseas.ad.api.pro

import android.os.Trace
import java.util.concurrent.atomic.AtomicInteger

/**
 * Marks the load stages as sections of a system trace. Each start gets its own cookie, so loads
 * running at once (or a stage a failure left open) never share a section; an end closes the
 * section of that name its thread started last.
 */
object TraceUtil {
    private val nextCookie = AtomicInteger()
    private val cookies = ThreadLocal.withInitial { HashMap<String, Int>() }

    @JvmStatic
    fun traceStart(name: String) {
        val cookie = nextCookie.incrementAndGet()
        cookies.get()[name] = cookie
        Trace.beginAsyncSection(name, cookie)
    }

    @JvmStatic
    fun traceEnd(name: String) {
        // An end with no start on this thread, or a second end, finds no cookie and does nothing.
        cookies.get().remove(name)?.let { Trace.endAsyncSection(name, it) }
    }
}
