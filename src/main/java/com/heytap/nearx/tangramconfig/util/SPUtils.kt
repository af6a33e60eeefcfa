/*
 * Wraps one private SharedPreferences file for long and int values. init must run first, or every
 * accessor throws because sp is lateinit.
 */
package com.heytap.nearx.tangramconfig.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 配置 SDK 的偏好存储，使用前由 TangramConfigCtrl 初始化
 */
object SPUtils {
    private lateinit var sp: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        sp = context.applicationContext.getSharedPreferences("tangram_config_sdk", Context.MODE_PRIVATE)
    }

    fun getSpLong(key: String, defValue: Long): Long = sp.getLong(key, defValue)

    fun getSpInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    /**
     * apply updates memory at once and writes to disk in the background.
     */
    fun updateSpLong(key: String, value: Long) = sp.edit().putLong(key, value).apply()

    fun updateSpInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()
}
