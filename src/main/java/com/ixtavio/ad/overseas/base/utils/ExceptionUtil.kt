/*
 * Renders a throwable's printed stack trace, including its causes, as one string.
 */
package com.ixtavio.ad.overseas.base.utils

import java.io.PrintWriter
import java.io.StringWriter

object ExceptionUtil {
    @JvmStatic
    fun stackTraceToString(t: Throwable): String {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        return sw.toString()
    }
}
