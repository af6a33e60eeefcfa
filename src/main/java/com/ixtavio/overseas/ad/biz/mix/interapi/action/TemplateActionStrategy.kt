/*
 * Routes every CTA click, whatever its status, to MixAdClickActionUtil together with the app's
 * IMixAdActionTemplateDelegate, so the delegate takes part in handling the click. The
 * constructor's adData is not stored; the click uses the adData passed to onCtaClick.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

import android.content.Context
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate
import com.ixtavio.overseas.ad.biz.mix.api.utils.MixAdClickActionUtil

/** The CTA click goes through the app's delegate. */
class TemplateActionStrategy(
    adData: IAdData,
    private val delegate: IMixAdActionTemplateDelegate,
    private val needCheckScreenLock: Boolean,
) : ActionStrategy {
    override fun onCtaClick(context: Context, status: Int, adData: IAdData) {
        MixAdClickActionUtil.onMixAdClick(context, ActionArea.ACTION_AREA_CTA, adData, delegate, needCheckScreenLock)
    }
}
