/*
 * Reports the host app's package name and version name as a map for the load result report. It
 * returns an empty map when there is no app context, and a null versionName becomes "".
 */
package com.ixtavio.overseas.ad.entry.nv.api.pro

import com.ixtavio.ad.overseas.base.utils.ContextHelper

/**
 * Facts about the app the ad kit runs in, added to the load result report.
 */
object ADSKITHelper {
    @JvmStatic
    fun getADSKitInfoMap(): Map<String, String> {
        val context = ContextHelper.getAppContext() ?: return emptyMap()
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return mapOf("appPkg" to context.packageName, "appVer" to info.versionName.orEmpty())
    }
}
