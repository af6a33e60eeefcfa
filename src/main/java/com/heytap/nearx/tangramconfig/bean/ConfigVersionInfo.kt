/*
 * Version data for one config item. The two-argument constructor sets type to -1, all versions to
 * 0 and no error, and keeps only the code and the changed flag.
 */
package com.heytap.nearx.tangramconfig.bean

/**
 * 配置项版本信息，随更新进度与结果回调
 */
data class ConfigVersionInfo(
    val configCode: String,
    val type: Int,
    val version: Int,
    val configVersion: Int,
    val productVersion: Int,
    val errorMessage: String? = null,
    val changed: Boolean = true
) {
    constructor(changed: Boolean, configCode: String) : this(configCode, -1, 0, 0, 0, null, changed)
}
