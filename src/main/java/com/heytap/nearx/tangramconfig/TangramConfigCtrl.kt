/*
 * Holds the config update machinery: SPUtils setup, a KitHelper whose data changes reach the
 * listener as KitDataChanged, a store for check times, a running flag and a network switch.
 * Progress updates are passed on to the listener.
 */
package com.heytap.nearx.tangramconfig

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.api.CheckUpdateStatus
import com.heytap.nearx.tangramconfig.api.IInnerConfigUpdateListener
import com.heytap.nearx.tangramconfig.kit.KitHelper
import com.heytap.nearx.tangramconfig.util.SPUtils
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 配置状态调度控制器
 * @param extConfigs 每次检查更新都附带检查的配置项code
 */
class TangramConfigCtrl @JvmOverloads constructor(
    context: Context,
    val innerConfigUpdateListener: IInnerConfigUpdateListener = object : IInnerConfigUpdateListener {},
    val extConfigs: List<String>? = null,
    val logger: Logger = Logger()
) {
    // Init blocks and property initializers run in written order, so SPUtils is set up before
    // DiscreteTimeManager, which writes through it, is created.
    init {
        SPUtils.init(context)
    }

    val kitHelper = KitHelper(context) {
        innerConfigUpdateListener.onCheckUpdateStatus(CheckUpdateStatus.KitDataChanged)
    }

    val discreteTimeManager = DiscreteTimeManager()

    var taskRunning = AtomicBoolean(false)

    /** 业务是否允许联网 */
    @Volatile
    var networkEnabled = true

    // Returns only the business flag; the device's connectivity is not checked here.
    fun isNetworkAvailable(): Boolean = networkEnabled

    fun updateProgress(progress: Int) {
        innerConfigUpdateListener.onProgress(progress)
    }

    /** 记录各产品上次检查更新的时间 */
    class DiscreteTimeManager {
        fun updateLastCheckUpdateTimeWithSP(key: String, time: Long) = SPUtils.updateSpLong(key, time)
    }
}
