/*
 * Gunzips a verified temp file into the folder for its type: 2 for file by default, 3 for the
 * plugin subclass. It then lets onConfigStored record the version and delete the old file and the
 * temp file.
 */
package com.heytap.nearx.tangramconfig.datasource.task

import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.stat.TaskStat
import java.io.File
import okio.GzipSource
import okio.buffer
import okio.sink
import okio.source

/**
 * 解压临时文件，存放至该类型（2 文件）的目录
 * @return 存放路径
 */
open class FileHandleCloudTask(
    private val dirConfig: DirConfig,
    private val sourceDownRet: SourceDownRet,
    private val taskStat: TaskStat?,
    private val type: Int = 2
) {
    fun execute(): String {
        val data = sourceDownRet.updateConfig!!
        val tempFile = File(sourceDownRet.tempConfigFile!!)
        val dest = File(dirConfig.filePath(data.configId, data.configVersion, type))
        // Both streams are closed through use, even if copying fails.
        GzipSource(tempFile.source()).buffer().use { source ->
            dest.sink().buffer().use { it.writeAll(source) }
        }
        onConfigStored(dirConfig, data, type, tempFile, taskStat)
        return dest.path
    }
}
