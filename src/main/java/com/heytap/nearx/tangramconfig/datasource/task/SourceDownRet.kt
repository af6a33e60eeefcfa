/*
 * Holds a fetched item and its verified temp file, plus two steps that every source shares:
 * verifyToTempFile checks a signed payload and writes its content to a temp file, and
 * onConfigStored finishes once the content has been placed.
 */
package com.heytap.nearx.tangramconfig.datasource.task

import android.database.sqlite.SQLiteDatabase
import com.heytap.baselib.utils.SecurityUtils
import com.heytap.nearx.tangramconfig.bean.ConfigData
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.stat.TaskStat
import java.io.File
import okio.Buffer

/**
 * 取得的配置项与其临时文件（签名校验后的文件内容）
 */
data class SourceDownRet(val updateConfig: ConfigData?, var tempConfigFile: String? = null) {
    /**
     * Valid only with data, a non-empty path and an existing file. A failed signature check leaves
     * the path null, so the result is invalid.
     */
    fun isDataValid(): Boolean =
        updateConfig != null && !tempConfigFile.isNullOrEmpty() && File(tempConfigFile!!).exists()
}

/**
 * 读签名文件（格式同 ConfigsUpdateLogic.checkAndCopyFile），公钥校验通过后把文件内容写入临时文件；
 * 校验失败时不写文件，tempConfigFile 为 null
 */
internal fun verifyToTempFile(
    bytes: ByteArray,
    config: UpdateConfigItem,
    dirConfig: DirConfig,
    signatureKey: String,
    taskStat: TaskStat
): SourceDownRet {
    taskStat.taskStep = TaskStat.STEP_FETCHED
    val source = Buffer().write(bytes)
    source.readShort()
    source.readShort()
    val contentLen = source.readInt()
    val signatureSize = source.readShort()
    source.skip(signatureSize.toLong())
    val version = source.readInt()
    source.readByte()
    // Example: contentLen 100 and signatureSize 10 give an 83-byte signature (100 - 2 - 10 - 5),
    // and whatever follows it is the file content.
    val signature = source.readByteArray((contentLen - 2 - signatureSize - 5).toLong())
    val fileBytes = source.readByteArray()
    // The version comes from the payload header, not from config.version, so later paths use the
    // header's number.
    val data = ConfigData(config.config_code, config.type ?: 0, version, config.content)
    if (!SecurityUtils.ECDSA.verify(fileBytes, signature, signatureKey)) {
        taskStat.errorMessage = "signature verify failed"
        // taskStep stays at STEP_FETCHED and no file is written.
        return SourceDownRet(data)
    }
    val tempFile = dirConfig.filePath(config.config_code, version, endType = "temp_config")
    File(tempFile).writeBytes(fileBytes)
    taskStat.taskStep = TaskStat.STEP_VERIFIED
    return SourceDownRet(data, tempFile)
}

/** 存放完成：记下新版本，删除旧版本与临时文件 */
internal fun onConfigStored(dirConfig: DirConfig, data: ConfigData, type: Int, tempFile: File, taskStat: TaskStat?) {
    // With no earlier record, oldVersion is Int.MIN_VALUE, so the delete targets the path built
    // from that number.
    val oldVersion = dirConfig.configVersion(data.configId)
    dirConfig.updateConfigVersion(data.configId, data.configVersion)
    if (oldVersion != data.configVersion) {
        val oldFile = File(dirConfig.filePath(data.configId, oldVersion, type))
        if (type == 1) SQLiteDatabase.deleteDatabase(oldFile) else oldFile.delete()
    }
    tempFile.delete()
    taskStat?.taskStep = TaskStat.STEP_STORED
}
