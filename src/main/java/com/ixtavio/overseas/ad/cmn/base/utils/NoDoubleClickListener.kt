/*
 * Forwards a click to onNoDoubleClick only if 500 ms of elapsed realtime have passed since the
 * last accepted click. For example, clicks at 1000, 1300 and 1600 ms pass, drop and pass.
 */
package com.ixtavio.overseas.ad.cmn.base.utils

import android.os.SystemClock
import android.view.View

/**
 * A click listener that drops a click coming within [MIN_CLICK_INTERVAL] ms of the previous one.
 */
abstract class NoDoubleClickListener : View.OnClickListener {
    /**
     * Starting at -500 lets the first click pass even when elapsedRealtime is 0.
     */
    private var lastClickTime = -MIN_CLICK_INTERVAL

    override fun onClick(v: View) {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime < MIN_CLICK_INTERVAL) return
        lastClickTime = now
        onNoDoubleClick(v)
    }

    abstract fun onNoDoubleClick(v: View)

    companion object {
        const val MIN_CLICK_INTERVAL = 500L
    }
}
