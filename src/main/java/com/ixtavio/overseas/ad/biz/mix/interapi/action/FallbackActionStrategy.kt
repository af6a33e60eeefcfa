/*
 * Treats every CTA click as a plain ad click through MixAdClickActionUtil, with no delegate,
 * whatever the status. The constructor's adData is not kept, and the click uses the adData passed
 * to onCtaClick.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

import android.content.Context
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.biz.mix.api.utils.MixAdClickActionUtil

/** The CTA click is an ordinary ad click. */
class FallbackActionStrategy(adData: IAdData, private val needCheckScreenLock: Boolean) : ActionStrategy {
    override fun onCtaClick(context: Context, status: Int, adData: IAdData) {
        MixAdClickActionUtil.onMixAdClick(context, ActionArea.ACTION_AREA_CTA, adData, null, needCheckScreenLock)
    }
}
