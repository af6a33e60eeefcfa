package com.ixtavio.ad.overseas.base.utils

import android.content.Context
import android.content.pm.ApplicationInfo

object CmnUtils {
    /** App markets the download flow can hand a detail page to, in order of preference. */
    private val MARKET_PKGS = listOf("com.heytap.market", "com.oppo.market")

    /**
     * The first installed app market, or null when there is none.
     */
    @JvmStatic
    fun getAppMarketPkgName(context: Context): String? =
        MARKET_PKGS.firstOrNull { runCatching { context.packageManager.getPackageInfo(it, 0) }.isSuccess }

    /**
     * True when the host app runs as a system app.
     */
    @JvmStatic
    fun enableSystemPermissions(): Boolean {
        val info = ContextHelper.getAppContext()?.applicationInfo ?: return false
        return info.flags and ApplicationInfo.FLAG_SYSTEM != 0
    }
}
