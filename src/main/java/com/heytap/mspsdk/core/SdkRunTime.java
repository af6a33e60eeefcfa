/*
 * Eagerly created singleton that holds the application context, set by init and readable from any
 * thread because the field is volatile.
 */
package com.heytap.mspsdk.core;

import android.content.Context;

/**
 * Sdk Run Time: holds the app context the sdk works with.
 *
 */
public class SdkRunTime {
    private static final SdkRunTime INSTANCE = new SdkRunTime();

    private volatile Context context;

    public static SdkRunTime getInstance() {
        return INSTANCE;
    }

    /**
     * The sdk's user calls this once, e.g. from Application.onCreate.
     */
    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Returns null until init has run.
     */
    public Context getContext() {
        return context;
    }
}
