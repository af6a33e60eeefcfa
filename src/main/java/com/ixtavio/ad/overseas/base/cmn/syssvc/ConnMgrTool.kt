/*
 * Reports whether there is a connected active network.
 */
package com.ixtavio.ad.overseas.base.cmn.syssvc

import android.content.Context
import android.net.ConnectivityManager

object ConnMgrTool {
    @JvmStatic
    @Suppress("DEPRECATION")
    fun isNetAvailable(context: Context?): Boolean {
        // A null context or a missing ConnectivityManager gives false instead of throwing, and so
        // does having no active network.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return cm.activeNetworkInfo?.isConnected == true
    }
}
