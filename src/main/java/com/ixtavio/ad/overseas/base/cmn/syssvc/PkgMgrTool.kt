/*
 * Looks up a package's application info with no extra flags. Any failure, such as the package
 * being absent, reads as false.
 */
package com.ixtavio.ad.overseas.base.cmn.syssvc

import android.content.Context

object PkgMgrTool {
    /**
     * False when the package is not installed or is disabled.
     */
    @JvmStatic
    fun isAppEnabled(context: Context, pkg: String): Boolean = try {
        context.packageManager.getApplicationInfo(pkg, 0).enabled
    } catch (e: Exception) {
        false
    }
}
