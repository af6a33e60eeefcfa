/*
 * Watches its own visibility to report exposure. openViewMonitor arms a pre-draw hook that checks
 * on each frame whether at least half of the layout's area is visible on screen. The first such
 * frame calls onExpose once and then disarms the monitor. With checkCover set, each change of the
 * covered state is reported too. The hook follows window attachment.
 */
package com.ixtavio.overseas.ad.cmn.base.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import com.ixtavio.overseas.ad.api.IViewMonitorListener
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

/**
 * The ad's container. Its view monitor tells the listener when the ad is shown on screen (at least
 * half of it visible) and, when asked, whether it is covered.
 */
class AdFrameLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private var posId: String? = null
    private var checkCover = false
    /**
     * Null until the first check, so with checkCover the first frame always reports the cover
     * state.
     */
    private var covered: Boolean? = null
    private var listener: IViewMonitorListener? = null
    private val visibleRect = Rect()
    /**
     * Returning true lets the frame go on to draw.
     */
    private val preDrawListener = ViewTreeObserver.OnPreDrawListener {
        checkExpose()
        true
    }

    fun openViewMonitor(posId: String?, checkCover: Boolean, listener: IViewMonitorListener?) {
        // Closing first drops any earlier listener and hook, so only one monitor is active at a
        // time.
        closeViewMonitor()
        this.posId = posId
        this.checkCover = checkCover
        this.listener = listener
        covered = null
        // When the view is not attached yet, onAttachedToWindow adds the hook later because
        // listener is now set.
        if (isAttachedToWindow) viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    fun closeViewMonitor() {
        listener = null
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (listener != null) viewTreeObserver.addOnPreDrawListener(preDrawListener)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnPreDrawListener(preDrawListener)
        super.onDetachedFromWindow()
    }

    private fun checkExpose() {
        val monitor = listener ?: return
        // Long keeps large products from overflowing. For example, a 1080 by 600 layout has an
        // area of 648000, and counts as shown once 324000 px or more are visible.
        val area = width.toLong() * height
        val shown = isShown && area > 0 && getGlobalVisibleRect(visibleRect) &&
                visibleRect.width().toLong() * visibleRect.height() * 2 >= area
        // Reports only when the covered state changes, or on the first check.
        if (checkCover && covered != !shown) {
            covered = !shown
            monitor.isViewCover(!shown)
        }
        if (shown) {
            AdLogUtils.d(TAG, "onExpose posId:$posId")
            // The monitor is closed before onExpose, so the callback fires only once.
            closeViewMonitor()
            monitor.onExpose()
        }
    }

    companion object {
        private const val TAG = "AdFrameLayout"
    }
}
