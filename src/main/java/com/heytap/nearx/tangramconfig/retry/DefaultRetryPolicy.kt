/*
 * Schedules a retry after each failed update check, with the delay growing per consecutive
 * failure; failures past retryTime schedule nothing until onRetrySuccess resets the shared
 * counter.
 */
package com.heytap.nearx.tangramconfig.retry

import android.os.Handler
import android.os.Looper
import com.heytap.nearx.tangramconfig.observable.Scheduler
import java.util.concurrent.atomic.AtomicInteger

/**
 * 默认重试策略：检查更新失败后按递增间隔重新发起 [retry]，连续失败至多 [retryTime] 次，成功后清零
 */
class DefaultRetryPolicy @JvmOverloads constructor(
    override val retryTime: Long = 3,
    private val intervalMillis: Long = 30_000L,
    private val retry: (() -> Unit)? = null
) : IRetryPolicy {
    private val failures = AtomicInteger()

    override fun onCheckUpdateFailed(time: String) {
        val count = failures.incrementAndGet()
        // With the defaults, failures 1, 2 and 3 wait 30, 60 and 90 seconds. The fourth failure
        // schedules nothing, though the count still rises.
        if (retry != null && count <= retryTime) {
            Handler(Looper.getMainLooper()).postDelayed({
                Scheduler.executeSDK(retry, "tangram-retry")
            }, intervalMillis * count)
        }
    }

    override fun onRetrySuccess() {
        failures.set(0)
    }
}
