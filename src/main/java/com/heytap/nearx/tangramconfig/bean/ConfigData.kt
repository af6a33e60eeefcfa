package com.heytap.nearx.tangramconfig.bean

/**
 * 已取得的配置项数据
 */
data class ConfigData(
    val configId: String,
    val configType: Int,
    val configVersion: Int,
    val content: String? = null
)
