/*
 * Implements ILogic by building a TaskStat per config item, forwarding custom events to TrackApi
 * under the fixed appId, and logging unexpected exceptions to logcat with the product id.
 */
package com.heytap.nearx.tangramconfig.stat

import android.content.Context
import android.util.Log
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.ILogic
import com.heytap.nearx.track.TrackApi

/**
 * 默认统计：任务统计交给埋点 SDK
 */
class DefaultStatLogic(private val productId: String, private val appId: Long = 20246) : ILogic {
    /**
     * A config item with no type or no version is counted as 0 for that field.
     */
    override fun newStat(config: UpdateConfigItem): TaskStat =
        TaskStat(productId, config.config_code, config.type ?: 0, config.version ?: 0)

    override fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>) {
        TrackApi.recordCustomEvent(context, appId, categoryId, eventId, map)
    }

    override fun onUnexpectedException(message: String, throwable: Throwable) {
        Log.e("CloudConfig", "unexpected exception in $productId: $message", throwable)
    }
}
