/*
 * Reports whether the device is in demo mode, unless the cloud config turns the check off.
 */
package com.ixtavio.overseas.ad.strategy.utils

import android.content.Context
import android.provider.Settings
import com.ixtavio.overseas.ad.strategy.api.cloudconfig.CloudJsonConfigUtil

object SellModeWithCloudConfigUtil {
    /**
     * True when the device runs as a shop demo device and the cloud config keeps the sell-mode check
     * on (default on).
     */
    @JvmStatic
    fun checkIsSellMode(context: Context?): Boolean {
        // A null context, or sellModeCheck set to false, gives false before any setting is read.
        if (context == null || !CloudJsonConfigUtil.getBoolean("sellModeCheck", true)) return false
        // Only the value 1 counts, and an absent setting reads as 0.
        return Settings.Global.getInt(context.contentResolver, "device_demo_mode", 0) == 1
    }
}
