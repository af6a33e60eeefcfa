/*
 * Callbacks a retry policy gets on a failed check and on retry success, plus its limit.
 */
package com.heytap.nearx.tangramconfig.retry

/**
 * 重试策略
 */
interface IRetryPolicy {
    /** 单个文件下载的尝试次数 */
    val retryTime: Long

    fun onCheckUpdateFailed(time: String)

    fun onRetrySuccess()
}
