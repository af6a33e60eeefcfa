/*
 * Decides whether an ad's CTA uses the connected download flow. The answer is true only for an
 * app-type ad that has a package and a storeType other than 2, on a device where
 * MarketDownloadService reports support. One shared instance is reached through getInstance.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

import com.heytap.market.download.MarketDownloadService
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.biz.mix.api.utils.TypeCode

/** Picks the CTA's action type for an ad. */
class ActionTypeChecker private constructor() {

    /** An app ad to download through the app market (not Google Play), whose download service is on the device. */
    fun isConnectedType(adData: IAdData): Boolean {
        // Without an application context the support check cannot run, so the answer is false.
        val context = ContextHelper.getAppContext() ?: return false
        return adData.typeCode == TypeCode.APP.value && !adData.pkg.isNullOrEmpty() && adData.storeType != 2 &&
                MarketDownloadService.isSupported(context)
    }

    companion object {
        private val instance = ActionTypeChecker()

        @JvmStatic
        fun getInstance(): ActionTypeChecker = instance
    }
}
