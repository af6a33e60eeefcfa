/*
 * Callbacks the business side implements to follow network changes and, for each config item, its
 * version check, new version, update and load failure.
 */
package com.heytap.nearx.tangramconfig.api

import com.heytap.nearx.tangramconfig.bean.ConfigData

/**
 * 配置项状态回调，由业务方实现
 */
interface IConfigStateListener {
    fun onNetStateChanged(netType: String)

    fun onConfigVersionChecking(configId: String)

    fun onConfigNewVersion(configType: Int, configId: String, version: Int)

    fun onConfigUpdated(configType: Int, configId: String, version: Int, path: String)

    /**
     * Unpacks ConfigData into the four-argument form, so implementers only need to write that one.
     */
    fun onConfigUpdated(configData: ConfigData, path: String) =
        onConfigUpdated(configData.configType, configData.configId, configData.configVersion, path)

    fun onConfigLoadFailed(configType: Int, configId: String, code: Int, throwable: Throwable)
}
