/*
 * Keeps three process-wide switches: two are read from outside the app (a log property and a
 * marker file), and one is forced on in code. getDetailMsg uses the last one to decide whether
 * printed lines name their thread. Each switch is refreshed only when its setter runs, so later
 * changes go unseen until then.
 */
package com.ixtavio.acs.st.cmn.an.logan.utils;

import android.content.Context;
import android.util.Log;

import com.ixtavio.acs.st.cmn.an.logan.apiimpl.msg.LogPrintMsg;

import java.io.File;

/**
 * Hidden-debug switches and the printed form of a log message.
 */
public final class Util {
    /** Device switch: adb shell setprop log.tag.AcsStLogDebug VERBOSE */
    private static final String HIDE_DEBUG_TAG = "AcsStLogDebug";
    /** App switch: a file of this name in the app's own external files folder. */
    private static final String HIDE_DEBUG_FILE = ".acs_st_log_debug";

    private static volatile boolean sHideDebug = false;
    private static volatile boolean sHideDebugByPackageName = false;
    private static volatile boolean sApkInDebug = false;

    public static void setHideDebug() {
        sHideDebug = Log.isLoggable(HIDE_DEBUG_TAG, Log.VERBOSE);
    }

    public static void setHideDebugByPackageName(Context context) {
        // Only whether the file exists matters, not what it contains.
        sHideDebugByPackageName = new File(context.getExternalFilesDir(null), HIDE_DEBUG_FILE).exists();
    }

    public static boolean isHideDebugOpen() {
        return sHideDebug;
    }

    public static boolean isHideDebugByPackageNameOpen() {
        return sHideDebugByPackageName;
    }

    /** Treats the app as a debug build, so printed messages name their thread. */
    public static void forceSetApkInDebug() {
        sApkInDebug = true;
    }

    /** "tag: msg", led by "[thread] " when the app counts as a debug build. */
    public static String getDetailMsg(LogPrintMsg logPrintMsg) {
        String detail = logPrintMsg.tag + ": " + logPrintMsg.msg;
        // For tag Net, msg ok and thread main this gives [main] Net: ok, or Net: ok when the app
        // is not treated as a debug build.
        return sApkInDebug ? "[" + logPrintMsg.threadName + "] " + detail : detail;
    }
}
