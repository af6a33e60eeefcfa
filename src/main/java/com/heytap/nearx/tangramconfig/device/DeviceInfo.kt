/*
 * Classifies the active network as WIFI, MOBILE or UNKNOWN.
 */
package com.heytap.nearx.tangramconfig.device

import android.content.Context
import android.net.ConnectivityManager

object DeviceInfo {
    /** 当前网络类型：WIFI、MOBILE，无网络为 UNKNOWN */
    @Suppress("DEPRECATION")
    fun getNetworkType(context: Context): String {
        val info = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo
        return when {
            // Any connected type other than Wi-Fi, ethernet included, counts as MOBILE.
            info == null || !info.isConnected -> "UNKNOWN"
            info.type == ConnectivityManager.TYPE_WIFI -> "WIFI"
            else -> "MOBILE"
        }
    }
}
