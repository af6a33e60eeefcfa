/*
 * Talks to the config kit app through KitSdk. It probes for the kit's provider, caches the kit's
 * force_kit strategy, asks the kit to check for updates, watches its URI and converts its replies
 * into RemoteKitItem values.
 */
package com.heytap.nearx.tangramconfig.kit

import android.content.Context
import android.database.ContentObserver
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.datasource.RemoteKitItem
import com.heytap.nearx.tangramconfig.kit.bean.ConfigIpcResponse
import org.json.JSONArray
import org.json.JSONObject

/**
 * kit 模式：设备上有配置 kit 应用时由其提供配置
 * @param onKitDataChanged kit 数据变化时调用
 */
class KitHelper(private val context: Context, private val onKitDataChanged: () -> Unit) {
    /** kit 策略：是否强制 kit 模式，首次使用时向 kit 拉取 */
    @Volatile
    private var forceKitMode: Boolean? = null

    /**
     * Probes by acquiring a client for the kit's provider and closing it at once; a null client
     * means the provider cannot be reached.
     */
    fun canUseKitMode(): Boolean =
        context.contentResolver.acquireUnstableContentProviderClient(KitSdk.URI)?.also { it.close() } != null

    /**
     * The first call, while forceKitMode is still null, fetches the strategy; later calls reuse
     * the cached value.
     */
    fun isForceKitMode(): Boolean = forceKitMode ?: syncStrategyConfig()

    /** 拉取 kit 策略 */
    fun syncStrategyConfig(): Boolean {
        // A missing reply or a missing force_kit key counts as false.
        val force = KitSdk.call(context, "getStrategy", null)?.getBoolean("force_kit") ?: false
        forceKitMode = force
        return force
    }

    /** 请 kit 向服务端检查更新 */
    fun checkUpdate() {
        KitSdk.call(context, "checkUpdate", null)
    }

    fun regOberverKitDataChange(): Boolean {
        // Watches descendant URIs as well. Each call adds another observer, and the result is
        // always true.
        context.contentResolver.registerContentObserver(KitSdk.URI, true, object : ContentObserver(null) {
            override fun onChange(selfChange: Boolean) = onKitDataChanged()
        })
        return true
    }

    fun convConditionToJson(keyList: List<String>, productId: String): String? =
        JSONObject().put("product_id", productId).put("codes", JSONArray(keyList)).toString()

    /** kit 返回中属于 keyList 的配置项 */
    fun convKitItems(result: ConfigIpcResponse, keyList: List<String>): List<RemoteKitItem> =
        result.items.filter { it.updateConfig?.configId in keyList }.map {
            // The filter has already removed items without ConfigData, since a null id is never in
            // keyList.
            val data = it.updateConfig!!
            RemoteKitItem(
                UpdateConfigItem(data.configId, data.configType, data.configVersion, data.configVersion, data.content, null, null),
                it
            )
        }
}
