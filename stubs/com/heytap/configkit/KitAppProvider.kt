// Stand-in for the config kit app (a host on the device): answers KitSdk's calls with the configs it holds, taken from the config server stand-in, as signed files in its cache.
package com.heytap.configkit

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.heytap.configserver.ConfigServer
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class KitAppProvider : ContentProvider() {
    companion object {
        /** kit 取配置的来源 */
        @Volatile
        var server: ConfigServer? = null

        /** kit 下发的策略：是否强制使用 kit 模式 */
        @Volatile
        var forceKit = false
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "getConfigData" -> Bundle().apply { putString("data", configData(JSONObject(arg!!)).toString()) }
        "getStrategy" -> Bundle().apply { putBoolean("force_kit", forceKit) }
        "checkUpdate" -> Bundle()
        else -> null
    }

    // {product_id, codes} -> {productMaxVersion, items: [{config_code, type, version, path}]}
    private fun configData(request: JSONObject): JSONObject {
        val productId = request.getString("product_id")
        val product = server!!.product(productId) ?: throw IllegalArgumentException("unknown product $productId")
        val codes = request.getJSONArray("codes")
        val items = JSONArray()
        for (i in 0 until codes.length()) {
            val config = server!!.config(product, codes.getString(i)) ?: continue
            val version = config.getInt("version")
            val item = JSONObject().put("config_code", config.getString("config_code"))
                .put("type", config.getInt("type")).put("version", version)
            if (version > 0) {
                val file = File(context!!.cacheDir, "kit/$productId/${config.getString("config_code")}-$version")
                file.parentFile!!.mkdirs()
                file.writeBytes(server!!.signedFile(config))
                item.put("path", file.path)
            }
            items.put(item)
        }
        return JSONObject().put("productMaxVersion", product.getInt("product_version")).put("items", items)
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}
