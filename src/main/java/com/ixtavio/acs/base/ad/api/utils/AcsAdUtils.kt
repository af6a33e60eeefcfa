/*
 * Chooses where a brand ad click leads. An empty deeplink counts as absent, just as a null one
 * does.
 */
package com.ixtavio.acs.base.ad.api.utils

import com.ixtavio.overseas.ad.api.IAdData

object AcsAdUtils {
    /** The URL a brand ad leads to: its deeplink when it has one, else its target URL ("" for none). */
    @JvmStatic
    fun getAdUrl(adData: IAdData): String = adData.dplUrl.takeUnless { it.isNullOrEmpty() } ?: adData.targetUrl.orEmpty()
}
