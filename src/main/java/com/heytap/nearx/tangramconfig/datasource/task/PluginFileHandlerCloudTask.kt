package com.heytap.nearx.tangramconfig.datasource.task

import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.stat.TaskStat

/**
 * 解压临时文件，存放至插件（类型 3）目录
 */
class PluginFileHandlerCloudTask(dirConfig: DirConfig, sourceDownRet: SourceDownRet, taskStat: TaskStat?) :
    FileHandleCloudTask(dirConfig, sourceDownRet, taskStat, 3)
