/*
 * Stateless helpers for ad clicks. They bind a view to an ActionArea and a NoDoubleClickListener,
 * choose the URL a click opens from the ad's typeCode, size a banner picture to the 320 by 50
 * ratio, and build the app market detail link used for download reporting.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.utils

import android.content.Context
import android.view.View
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.ad.overseas.base.cmn.syssvc.WinMgrTool
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.biz.mix.api.utils.TypeCode
import com.ixtavio.overseas.ad.cmn.base.utils.NoDoubleClickListener

/**
 * Binds ad views to their click area and works out where an ad's click leads.
 */
object AdClickBinder {
    /** Banner pictures are 320 x 50. */
    private const val BANNER_WIDTH = 320
    /**
     * With BANNER_WIDTH, fixes the 50 to 320 ratio that calculateMediaHeight applies.
     */
    private const val BANNER_HEIGHT = 50

    @JvmStatic
    fun bind(view: View, area: ActionArea, adData: IAdData, listener: NoDoubleClickListener, touchListener: View.OnTouchListener?) {
        // Does the same as bindClick.
        bindClick(view, area, adData, listener, touchListener)
    }

    /** Tags the view with its area, which the listener reads back on a click. */
    @JvmStatic
    fun bindClick(view: View, area: ActionArea, adData: IAdData, listener: NoDoubleClickListener, touchListener: View.OnTouchListener?) {
        // The area takes the view's tag slot, so any earlier tag is replaced.
        view.tag = area
        view.setOnClickListener(listener)
        // A null touchListener leaves the view's current touch listener in place.
        touchListener?.let { view.setOnTouchListener(it) }
    }

    /** The URL a click on the ad opens, by its typeCode. */
    @JvmStatic
    fun resolveAdUrl(adData: IAdData): String? = when (adData.typeCode) {
        // One-link ads always use onelinkUrl, even when it is null.
        TypeCode.ONE_LINK.value -> adData.onelinkUrl
        // A null or empty edlUrl falls back to targetUrl. The else branch does the same with
        // dplUrl for every other type.
        TypeCode.APP.value -> adData.edlUrl.takeUnless { it.isNullOrEmpty() } ?: adData.targetUrl
        else -> adData.dplUrl.takeUnless { it.isNullOrEmpty() } ?: adData.targetUrl
    }

    /**
     * Never null: a missing URL becomes the empty string.
     */
    @JvmStatic
    fun getClickUrl(adData: IAdData): String = resolveAdUrl(adData) ?: ""

    /** Height in px of a banner picture as wide as the given width (dp), or the screen when none is given. */
    @JvmStatic
    fun calculateMediaHeight(context: Context, creative: Int, bannerAspectRatioWidth: Int): Int {
        // Int.MAX_VALUE and 0 both mean no width was given, and then the screen's pixel width is
        // used with no dp conversion.
        val width = if (bannerAspectRatioWidth == Int.MAX_VALUE || bannerAspectRatioWidth == 0) {
            context.resources.displayMetrics.widthPixels
        } else {
            WinMgrTool.dip2px(context, bannerAspectRatioWidth)
        }
        // Integer math. For example, a width of 1080 px gives 1080 * 50 / 320 = 168, with the .75
        // dropped.
        return width * BANNER_HEIGHT / BANNER_WIDTH
    }

    /**
     * The app market's detail page for the ad's package and the dlType reported with it
     * ("1" market download); an ad without a package gives an empty URL and "0".
     */
    @JvmStatic
    fun getDownloadInfo(area: String, adData: IAdEntity): Pair<String, String> {
        val pkg = adData.pkg
        return if (pkg.isNullOrEmpty()) Pair("", "0") else Pair("market://details?id=$pkg", "1")
    }
}
