/*
 * Checks facts about the host app: whether the app market package is installed, and whether the
 * host runs as a system app.
 */
package com.ixtavio.ad.overseas.base.utils

import android.content.Context
import android.content.pm.ApplicationInfo

object CmnUtils {
    /** The app market the download flow hands a detail page to. */
    private const val MARKET_PKG = "com.heytap.market"

    /**
     * The app market's package when it is installed, else null.
     */
    @JvmStatic
    fun getAppMarketPkgName(context: Context): String? =
        MARKET_PKG.takeIf { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }

    /**
     * True when the host app runs as a system app.
     */
    @JvmStatic
    fun enableSystemPermissions(): Boolean {
        val info = ContextHelper.getAppContext()?.applicationInfo ?: return false
        // A missing app context counts as not a system app.
        return info.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }
}
