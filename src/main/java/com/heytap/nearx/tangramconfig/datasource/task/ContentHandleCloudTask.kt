/*
 * Handles an item whose signed file arrives inline. It Base64-decodes config.content, which must
 * be present, and passes the bytes to verifyToTempFile, so it yields the same SourceDownRet as a
 * URL download.
 */
package com.heytap.nearx.tangramconfig.datasource.task

import android.util.Base64
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.stat.TaskStat

/**
 * 随检查更新下发的内容（Base64 的签名文件）：校验后写入临时文件
 */
class ContentHandleCloudTask(
    private val dirConfig: DirConfig,
    private val taskStat: TaskStat,
    private val config: UpdateConfigItem,
    private val signatureKey: String
) {
    fun execute(): SourceDownRet =
        verifyToTempFile(Base64.decode(config.content, Base64.DEFAULT), config, dirConfig, signatureKey, taskStat)
}
