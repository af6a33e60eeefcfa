/*
 * Status values that a check update reports through
 * IInnerConfigUpdateListener.onCheckUpdateStatus.
 */
package com.heytap.nearx.tangramconfig.api

enum class CheckUpdateStatus {
    /** kit 同步失败，按频控稍后再试 */
    StartKitFreqLimit,

    /** kit 的配置数据有变化 */
    KitDataChanged
}
