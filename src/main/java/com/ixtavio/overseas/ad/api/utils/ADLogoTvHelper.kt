/*
 * Picks the logo text from string resources. When there is a URL it attaches a click that opens
 * it, and a failed start is only logged.
 */
package com.ixtavio.overseas.ad.api.utils

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.ixtavio.ad.overseas.base.cmn.ext.RegionTool
import com.ixtavio.overseas.ad.cmn.base.R

object ADLogoTvHelper {
    private const val TAG = "ADLogoTvHelper"
    private const val REGION_RU = "RU"

    /**
     * Shows "Ad" with the advertiser's erid (the icon ad puts it on a second line) and opens the
     * advertiser's info page on a click; without an erid, or outside Russia when asked, just "Ad".
     */
    @JvmStatic
    fun setAdLogoTvInfo(adLogoTv: TextView, params: ADLogoParams) {
        val context = adLogoTv.context
        val erId = params.erId
        // The region is checked only when onlyShowInRussia is set: region "DE" with the flag set
        // gives the plain text.
        if (erId.isNullOrEmpty() || (params.onlyShowInRussia && RegionTool.getRegion(context) != REGION_RU)) {
            adLogoTv.setText(R.string.ad_logo_text)
            return
        }
        // Type 2 picks the two-line resource and every other type, 0 included, the single-line
        // one; erId fills the format argument.
        adLogoTv.text = context.getString(if (params.type == 2) R.string.ad_logo_erid_lines else R.string.ad_logo_erid, erId)
        val url = params.url
        if (!url.isNullOrEmpty()) {
            adLogoTv.setOnClickListener {
                try {
                    // FLAG_ACTIVITY_NEW_TASK is needed because the view's context may not be an
                    // activity.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (e: Exception) {
                    AdLogUtils.w(TAG, "open advertiser info $url", e)
                }
            }
        }
    }
}
