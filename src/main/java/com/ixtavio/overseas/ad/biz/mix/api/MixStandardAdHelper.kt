package com.ixtavio.overseas.ad.biz.mix.api

import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IRankingsAd

/**
 * Standard ads: ads the app lays out itself from their data, clicked through
 * MixAdClickActionUtil.onMixStandardAdClick.
 */
object MixStandardAdHelper {
    /** The standard ad of a rankings ad: its data. */
    @JvmStatic
    fun transform(ad: IRankingsAd): IAdData = ad.adData
}
