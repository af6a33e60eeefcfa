/*
 * Progress snapshot for one check update.
 */
package com.heytap.nearx.tangramconfig.bean

/**
 * 一次检查更新的进度：检查的配置项、有更新的配置项、进度百分比
 */
data class CheckupdateInfo(
    val productVersion: Int,
    val productId: String,
    val checkList: List<String>,
    val updateList: List<String>,
    val progress: Int
) {
    /**
     * Start of a check: product version 0, empty product id and nothing updated yet.
     */
    constructor(checkList: List<String>, progress: Int) : this(0, "", checkList, emptyList(), progress)
}
