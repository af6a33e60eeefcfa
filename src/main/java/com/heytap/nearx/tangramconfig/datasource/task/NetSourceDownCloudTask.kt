/*
 * Downloads the signed file from config.url and passes it to verifyToTempFile.
 */
package com.heytap.nearx.tangramconfig.datasource.task

import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.DirConfig
import com.heytap.nearx.tangramconfig.net.ICloudHttpClient
import com.heytap.nearx.tangramconfig.stat.TaskStat
import java.io.IOException

/**
 * 从 url 下载签名文件，网络出错时至多尝试 retryTime 次，校验后写入临时文件
 */
class NetSourceDownCloudTask(
    private val dirConfig: DirConfig,
    private val httpClient: ICloudHttpClient,
    private val taskStat: TaskStat,
    private val config: UpdateConfigItem,
    private val signatureKey: String,
    private val retryTime: Int
) {
    fun execute(): SourceDownRet {
        var error: IOException? = null
        // At least one attempt is always made: retryTime 3 allows up to three requests, and 0 or
        // less allows one. Both a non-200 status and an IOException count as a failed attempt.
        repeat(maxOf(retryTime, 1)) {
            try {
                val response = httpClient.send("GET", config.url, null, emptyMap())
                if (response.code == 200) {
                    // Returns from execute itself because repeat is inline. Exceptions other than
                    // IOException are not caught and end the loop.
                    return verifyToTempFile(response.body, config, dirConfig, signatureKey, taskStat)
                }
                error = IOException("download ${config.config_code} http ${response.code}")
            } catch (e: IOException) {
                error = e
            }
        }
        throw error!!
    }
}
