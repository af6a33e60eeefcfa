/*
 * Null or empty names give false without a lookup. Any exception during the lookup, including
 * having no app context, also gives false.
 */
package com.ixtavio.ad.overseas.base.utils

object InstallPkgUtil {
    @JvmStatic
    fun hasPkgInstalled(pkg: String?): Boolean {
        if (pkg.isNullOrEmpty()) return false
        return try {
            ContextHelper.getAppContext()!!.packageManager.getPackageInfo(pkg, 0) != null
        } catch (e: Exception) {
            false
        }
    }
}
