package com.ixtavio.overseas.ad.strategy.api.response

/** The advertised app. */
data class AppInfo(
    val appName: String? = null,
    val pkgName: String? = null,
    val versionName: String? = null,
)
