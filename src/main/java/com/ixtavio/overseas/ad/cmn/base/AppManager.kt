/*
 * Records the first time the host app started with the SDK. init reads that time from the
 * ad_app_manager preferences and, when none is stored, saves the current time, so later process
 * starts keep the first value. getActiveTime returns 0 until init runs.
 */
package com.ixtavio.overseas.ad.cmn.base

import android.content.Context

/**
 * The host app as the SDK sees it: when it first started with the SDK (kept in preferences).
 */
class AppManager private constructor() {
    /**
     * Volatile, so a value written by init on one thread is seen by readers on other threads.
     */
    @Volatile
    private var activeTime = 0L

    fun init(context: Context) {
        val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)
        activeTime = sp.getLong(KEY_ACTIVE_TIME, 0L)
        // 0 is the getLong default, so it means nothing was stored yet.
        if (activeTime == 0L) {
            activeTime = System.currentTimeMillis()
            sp.edit().putLong(KEY_ACTIVE_TIME, activeTime).apply()
        }
    }

    /** ms of the app's first start with the SDK; 0 before init. */
    fun getActiveTime(): Long = activeTime

    companion object {
        private const val SP_NAME = "ad_app_manager"
        private const val KEY_ACTIVE_TIME = "active_time"
        private val instance = AppManager()

        @JvmStatic
        fun getInstance(): AppManager = instance
    }
}
