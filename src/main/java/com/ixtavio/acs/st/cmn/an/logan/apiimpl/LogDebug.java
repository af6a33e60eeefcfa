/*
 * One process-wide flag that starts off and can only be switched on. It is volatile, so the change
 * is seen on all threads.
 */
package com.ixtavio.acs.st.cmn.an.logan.apiimpl;

/**
 * Debug mode switch; console logs print only in debug mode.
 */
public final class LogDebug {
    private static volatile boolean sDebug = false;

    public static void enableDebug() {
        sDebug = true;
    }

    public static boolean isDebug() {
        return sDebug;
    }
}
