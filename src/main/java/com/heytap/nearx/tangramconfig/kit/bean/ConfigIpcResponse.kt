package com.heytap.nearx.tangramconfig.kit.bean

import com.heytap.nearx.tangramconfig.datasource.task.SourceDownRet

/**
 * kit 返回的产品配置：产品最大版本，各配置项与其在 kit 中的文件
 */
data class ConfigIpcResponse(val productMaxVersion: Int?, val items: List<SourceDownRet>)
