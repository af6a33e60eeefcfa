/*
 * Statistics hooks: a TaskStat for each downloaded item, recording of custom events, and reporting
 * of unexpected exceptions.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.content.Context
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.stat.TaskStat

/**
 * 统计逻辑
 */
interface ILogic {
    fun newStat(config: UpdateConfigItem): TaskStat

    fun recordCustomEvent(context: Context, categoryId: String, eventId: String, map: Map<String, String>)

    fun onUnexpectedException(message: String, throwable: Throwable)
}
