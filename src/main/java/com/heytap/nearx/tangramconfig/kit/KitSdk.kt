/*
 * Wraps ContentResolver.call on the kit provider and parses the getConfigData reply into a
 * ConfigIpcResponse, with one SourceDownRet per item.
 */
package com.heytap.nearx.tangramconfig.kit

import android.content.Context
import android.net.Uri
import android.os.Bundle
import com.heytap.nearx.tangramconfig.bean.ConfigData
import com.heytap.nearx.tangramconfig.datasource.task.SourceDownRet
import com.heytap.nearx.tangramconfig.kit.bean.ConfigIpcResponse
import org.json.JSONObject

/**
 * 与设备上配置 kit 应用的 IPC（其 ContentProvider）
 */
object KitSdk {
    const val AUTHORITY = "com.heytap.configkit.provider"
    val URI: Uri = Uri.parse("content://$AUTHORITY")

    fun call(context: Context, method: String, arg: String?): Bundle? =
        context.contentResolver.call(URI, method, arg, null)

    /** 按 ipcRequest 向 kit 取产品配置 */
    fun getConfigData(context: Context, productId: String, ipcRequest: String, callback: DataCallback<ConfigIpcResponse?>) {
        val response = try {
            // A null Bundle, missing data, bad JSON or a missing required field all land in the
            // catch and go to onFailed with a null result.
            val json = JSONObject(call(context, "getConfigData", ipcRequest)!!.getString("data")!!)
            val items = json.getJSONArray("items")
            ConfigIpcResponse(
                if (json.has("productMaxVersion")) json.getInt("productMaxVersion") else null,
                (0 until items.length()).map { i ->
                    val item = items.getJSONObject(i)
                    // Empty content or path become null, so an item without a path fails
                    // SourceDownRet.isDataValid.
                    SourceDownRet(
                        ConfigData(item.getString("config_code"), item.getInt("type"), item.getInt("version"),
                            item.optString("content").ifEmpty { null }),
                        item.optString("path").ifEmpty { null }
                    )
                }
            )
        } catch (e: Exception) {
            callback.onFailed(e, null)
            return
        }
        // The success callback runs outside the try, so an exception it throws is not turned into
        // onFailed.
        callback.callback(response)
    }
}
