/*
 * Thin static pass-throughs to android.util.Log at info and warn level, with no level or debug
 * check of their own.
 */
package com.ixtavio.acs.st.cmn.an.logan;

import android.util.Log;

/**
 * 控制台日志
 */
public final class LogTool {

    public static void i(final String tag, final String msg) {
        Log.i(tag, msg);
    }

    public static void w(final String tag, final String msg, final Throwable t) {
        Log.w(tag, msg, t);
    }
}
