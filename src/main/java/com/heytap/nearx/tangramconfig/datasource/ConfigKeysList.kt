/*
 * Claims config codes with a timestamp so that overlapping checks skip them; clearConfigKey
 * releases the codes when a check ends.
 */
package com.heytap.nearx.tangramconfig.datasource

import com.heytap.nearx.tangramconfig.TangramConfigCtrl

/**
 * 正在检查的配置项 code：同一 code 同时只检查一次；15s 内未清除的不再拦截
 */
class ConfigKeysList(private val controller: TangramConfigCtrl) {
    private val checkingKeys = HashMap<String, Long>()

    /** @return 尚未在检查中的 code，并记为检查中 */
    @Synchronized
    fun filterConfigKey(keyList: List<String>): List<String> {
        val now = System.currentTimeMillis()
        // Example: a code claimed at t=0 is dropped at t=10s and claimed again at t=16s. Codes
        // that were never claimed read as 0, so they always pass.
        val keys = keyList.distinct().filter { it.isNotEmpty() && now - (checkingKeys[it] ?: 0L) > 15 * 1000 }
        keys.forEach { checkingKeys[it] = now }
        if (keys.size < keyList.size) {
            controller.logger.d("ConfigKeys", "skip checking keys: ${keyList - keys.toSet()}")
        }
        return keys
    }

    @Synchronized
    fun clearConfigKey(keyList: List<String>) {
        keyList.forEach { checkingKeys.remove(it) }
    }
}
