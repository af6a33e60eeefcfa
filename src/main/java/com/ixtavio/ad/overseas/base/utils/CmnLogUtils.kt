/*
 * Prints through android.util.Log. The shared logOpen switch, on by default, silences only debug
 * and info, while warn and error always print.
 */
package com.ixtavio.ad.overseas.base.utils

import android.util.Log

/**
 * Console log of the common base.
 */
object CmnLogUtils {
    @JvmStatic
    @Volatile
    var logOpen: Boolean = true

    @JvmStatic
    fun isLogOpen(): Boolean = logOpen

    @JvmStatic
    fun d(tag: String, msg: String) {
        if (logOpen) Log.d(tag, msg)
    }

    @JvmStatic
    fun i(tag: String, msg: String) {
        if (logOpen) Log.i(tag, msg)
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String, t: Throwable? = null) {
        Log.w(tag, msg, t)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String, t: Throwable? = null) {
        Log.e(tag, msg, t)
    }
}
