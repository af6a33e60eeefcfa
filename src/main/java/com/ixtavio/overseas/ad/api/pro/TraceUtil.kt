package com.ixtavio.overseas.ad.api.pro

import android.os.Trace

/** Marks the load stages as sections of a system trace. */
object TraceUtil {
    @JvmStatic
    fun traceStart(name: String) = Trace.beginAsyncSection(name, 0)

    @JvmStatic
    fun traceEnd(name: String) = Trace.endAsyncSection(name, 0)
}
