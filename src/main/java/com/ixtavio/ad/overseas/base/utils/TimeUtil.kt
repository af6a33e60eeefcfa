/*
 * Formats millisecond timestamps as text through a per-thread SimpleDateFormat and returns ""
 * instead of throwing.
 */
package com.ixtavio.ad.overseas.base.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TimeUtil {
    const val tag = "TimeUtil"
    /**
     * Formats local time as yyyyMMdd-HH:mm:ss.SSS with English locale, one format per thread.
     */
    private val format: ThreadLocal<SimpleDateFormat> =
        ThreadLocal.withInitial { SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS", Locale.ENGLISH) }

    fun Long?.formatTime(): String {
        return try {
            // A null receiver is treated as 0, the epoch, shown in the default time zone, for
            // example "19700101-00:00:00.000" under UTC.
            format.get().format(Date(this ?: 0L)) ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    @JvmStatic
    fun longToFormatTime(time: Long?): String {
        return time.formatTime()
    }

    @JvmStatic
    fun longToFormatTime(longTimeString: String?): String {
        return try {
            // Null becomes "", which toLong rejects, so null, "abc" and any other non-numeric
            // input all give "".
            val time = (longTimeString ?: "").toLong()
            time.formatTime()
        } catch (e: Exception) {
            ""
        }
    }
}
