/*
 * Gives access to strategy data. getPosIdInfoData returns the cached PosIdInfoData without
 * fetching it. isUserProtection holds while less than userProtectionTime has passed since
 * activeTime. A protection time of 0 or less never protects, and an activeTime of 0 from before
 * init gives false.
 */
package com.ixtavio.overseas.ad.cmn.base.delegate

import com.ixtavio.overseas.ad.strategy.api.AdStrategyLoader
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData

object AdStrategyDelegate {
    /** The strategy already fetched for the posId, or null. */
    @JvmStatic
    fun getPosIdInfoData(posId: String?): PosIdInfoData? = AdStrategyLoader.getInstance().getCachedPosIdInfoData(posId)

    /**
     * True while the app is inside the strategy's user protection time, counted from its first
     * start (activeTime, ms).
     */
    @JvmStatic
    fun isUserProtection(posIdInfoData: PosIdInfoData, activeTime: Long): Boolean =
        posIdInfoData.userProtectionTime > 0 && System.currentTimeMillis() - activeTime < posIdInfoData.userProtectionTime
}
