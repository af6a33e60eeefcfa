/*
 * Picks a template ad for an ad from its placement style. Only native, banner and floater ads are
 * converted: BANNER style yields a banner template and ICON style an icon template, both built
 * from the ad's own adData. Anything else gives null, which callers must handle.
 */
package com.ixtavio.overseas.ad.entry.nv.interapi.helper

import android.content.Context
import com.ixtavio.overseas.ad.api.IBannerAd
import com.ixtavio.overseas.ad.api.IFloatAd
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.INativeAd
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.biz.mix.interapi.ad.template.MixBannerTemplateAd
import com.ixtavio.overseas.ad.biz.mix.interapi.ad.template.MixTemplateIconAd
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement

/**
 * Turns a native, banner or floater ad into the template ad of its style.
 */
object TemplateAdConverter {
    /** The banner or icon template ad built on the ad's data; null for other ads or styles. */
    @JvmStatic
    fun convert(context: Context?, ad: IMultipleAd): ITemplateAd? {
        // A null context returns null before the style is read, and so does any other IMultipleAd
        // kind.
        if (context == null || (ad !is INativeAd && ad !is IBannerAd && ad !is IFloatAd)) return null
        return when (ChannelPlacement.PosStyle.fromValue(ad.posStyle)) {
            ChannelPlacement.PosStyle.BANNER -> MixBannerTemplateAd(context, ad.adData)
            ChannelPlacement.PosStyle.ICON -> MixTemplateIconAd(context, ad.adData)
            else -> null
        }
    }
}
