/*
 * Every method has an empty default body, so implementers override only what they need; the
 * default listener in TangramConfigCtrl overrides nothing.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.CheckupdateInfo
import com.heytap.nearx.tangramconfig.bean.ConfigVersionInfo

/**
 * 控制器内部的检查更新进度与结果监听
 */
interface IInnerConfigUpdateListener {
    fun onProgress(progress: Int) {}

    fun onConfigUpdateProgress(checkupdateInfo: CheckupdateInfo, configVersionInfo: ConfigVersionInfo) {}

    fun onConfigUpdateAfter(configVersionInfo: ConfigVersionInfo) {}

    fun onConfigUpdateFailed(configVersionInfo: ConfigVersionInfo) {}

    fun onCheckUpdateStatus(status: CheckUpdateStatus) {}
}
