/*
 * Static wrappers over android.util.Log. The Throwable overloads log the throwable's string form
 * as the message together with its stack trace, and use the MspSdk tag when no tag is given.
 */
package com.heytap.mspsdk.log;

import android.util.Log;

/**
 * Msp Log.
 *
 */
public class MspLog {
    private static final String TAG = "MspSdk";

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(Throwable t) {
        e(TAG, t);
    }

    public static void e(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }
}
