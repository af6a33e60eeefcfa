/*
 * Holds the state every template ad shares and forwards click, close and exposure events to the
 * app's listener. Subclasses build the view into templateAdViewRootContainer and call the
 * protected on* methods. After destroy, the listener, delegate and container are null, so events
 * go nowhere, and mIsDestroy tells subclasses that destroy ran.
 */
package com.ixtavio.overseas.ad.api.template

import android.content.Context
import android.view.ViewGroup
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate

/**
 * Base of the template ads: the context, the built view, the app's delegate and listener.
 */
abstract class AbstractTemplateAd(context: Context) : ITemplateAd {
    protected var mContext: Context = context
    protected var templateAdViewRootContainer: ViewGroup? = null
    /** True when a click must unlock the screen first (lock-screen scene). */
    protected var needCheckScreenLock = false
    protected var mMixAdActionTemplateDelegate: IMixAdActionTemplateDelegate? = null
    protected var mIsDestroy = false
    private var mTemplateAdListener: ITemplateAdListener? = null

    protected fun resetContext(context: Context) {
        mContext = context
    }

    /** Whether the view monitor also reports when the ad's view gets covered. */
    protected open fun needCheckAdViewCoverInsert(): Boolean = false

    override fun setTemplateAdListener(listener: ITemplateAdListener?) {
        mTemplateAdListener = listener
    }

    override fun setMixAdActionTemplateDelegate(delegate: IMixAdActionTemplateDelegate?) {
        mMixAdActionTemplateDelegate = delegate
    }

    /**
     * With no listener set, or after destroy, the event is dropped.
     */
    protected fun onAdClick() {
        mTemplateAdListener?.onAdClick()
    }

    protected fun onAdClose() {
        mTemplateAdListener?.onAdClose()
    }

    protected fun onAdExpose() {
        mTemplateAdListener?.onAdExpose()
    }

    /**
     * Only drops references and sets the flag; the view is not removed from its parent here.
     */
    override fun destroy() {
        mIsDestroy = true
        mTemplateAdListener = null
        mMixAdActionTemplateDelegate = null
        templateAdViewRootContainer = null
    }
}
