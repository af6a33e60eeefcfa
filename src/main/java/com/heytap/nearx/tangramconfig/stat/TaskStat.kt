/*
 * Tracks how far one config item's task got, its last error and its elapsed time, and flattens
 * these into a string map for reporting.
 */
package com.heytap.nearx.tangramconfig.stat

import android.content.Context
import com.heytap.nearx.tangramconfig.device.DeviceInfo

/**
 * 单个配置项下载处理任务的统计：进行到的步骤、错误信息、耗时
 */
class TaskStat(
    val productId: String,
    val configCode: String,
    val configType: Int,
    val version: Int
) {
    /**
     * Volatile, so a step written on one thread is seen by a reader on another.
     */
    @Volatile
    var taskStep = 0

    @Volatile
    var errorMessage: String? = null

    private val startTime = System.currentTimeMillis()

    /**
     * Only step 3 (STEP_STORED) or higher counts, so a task that stopped after verifying reports
     * false.
     */
    fun isSuccess(): Boolean = taskStep >= STEP_STORED

    /** 记录异常；Error 不吞掉，继续抛出 */
    fun onException(e: Throwable) {
        errorMessage = e.toString()
        // The message is kept before rethrowing, so an Error still shows in the stat.
        if (e is Error) throw e
    }

    /**
     * cost is the milliseconds since this object was built, measured at each call, and a null
     * error becomes an empty string.
     */
    fun toMap(context: Context): Map<String, String> = mapOf(
        "product_id" to productId,
        "config_code" to configCode,
        "config_type" to configType.toString(),
        "version" to version.toString(),
        "step" to taskStep.toString(),
        "success" to isSuccess().toString(),
        "error" to (errorMessage ?: ""),
        "net_type" to DeviceInfo.getNetworkType(context),
        "cost" to (System.currentTimeMillis() - startTime).toString()
    )

    companion object {
        /** 已取得数据 */
        const val STEP_FETCHED = 1

        /** 签名校验通过，已写入临时文件 */
        const val STEP_VERIFIED = 2

        /** 已按类型存储 */
        const val STEP_STORED = 3
    }
}
