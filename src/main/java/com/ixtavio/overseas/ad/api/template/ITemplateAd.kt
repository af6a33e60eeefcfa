/*
 * A template ad builds its view on request, optionally styled by attributes. It reports events to
 * a listener and hands clicks to the app's delegate until destroy.
 */
package com.ixtavio.overseas.ad.api.template

import android.content.Context
import android.view.View
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate

/**
 * An ad that builds its own view from a template.
 */
interface ITemplateAd {
    fun buildTemplateView(context: Context): View?

    fun buildTemplateView(ctx: Context, templateAdViewAttributes: TemplateAdViewAttributes?): View?

    fun setTemplateAdListener(listener: ITemplateAdListener?)

    fun setMixAdActionTemplateDelegate(delegate: IMixAdActionTemplateDelegate?)

    /**
     * After this call the ad keeps no listener or delegate (see AbstractTemplateAd).
     */
    fun destroy()
}

/** Hears a template ad's clicks, closes and exposures. */
interface ITemplateAdListener {
    fun onAdClick()

    fun onAdClose()

    fun onAdExpose()
}
