package com.heytap.nearx.tangramconfig.datasource

import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.task.SourceDownRet

/**
 * kit 同步来的配置项：更新信息与 kit 提供的文件
 */
data class RemoteKitItem(val updateConfigItem: UpdateConfigItem?, val sourceDownRet: SourceDownRet?)
