/*
 * Sends one check update POST through ICloudHttpClient and turns the reply into a
 * CheckUpdateBatchResponse. Local item versions and the dimen map go out as JSON. A non-200
 * status, a transport error or a malformed reply all give null rather than an exception, so
 * callers treat null as a failed check.
 */
package com.heytap.nearx.tangramconfig.datasource

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.tangramconfig.bean.CheckUpdateBatchResponse
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.tangramconfig.bean.CheckUpdateConfigResponse
import com.heytap.nearx.tangramconfig.bean.UpdateConfigItem
import com.heytap.nearx.tangramconfig.net.ICloudHttpClient
import org.json.JSONArray
import org.json.JSONObject

/**
 * 检查更新请求：以 JSON 提交本地各配置项版本与维度，解析服务端返回的更新列表
 */
class CheckUpdateRequestV5(private val httpClient: ICloudHttpClient, private val logger: Logger) {

    /** @return 请求或解析失败时为 null */
    fun requestUpdateConfig(
        context: Context,
        url: String,
        items: List<CheckUpdateConfigItem>,
        dimen: Map<String, String>
    ): CheckUpdateBatchResponse? = try {
        // The body takes the form
        // {"item":[{"config_code":..,"config_version":..,"version":..}],"dimen":{..}}, and a null
        // version is dropped from its object by org.json.
        val body = JSONObject()
            .put("item", JSONArray(items.map {
                JSONObject().put("config_code", it.config_code)
                    .put("config_version", it.config_version).put("version", it.version)
            }))
            .put("dimen", JSONObject(dimen))
        val response = httpClient.send(
            "POST", url, body.toString().toByteArray(),
            mapOf("Content-Type" to "application/json", "Package-Name" to context.packageName)
        )
        if (response.code != 200) {
            logger.w("RequestV3", "check update http ${response.code}")
            null
        } else {
            // error_code is 0 when the reply has none, and a missing product array leaves product
            // null rather than empty.
            val json = JSONObject(String(response.body))
            CheckUpdateBatchResponse(json.optInt("error_code"), json.optJSONArray("product")?.let { products ->
                (0 until products.length()).map { i ->
                    val product = products.getJSONObject(i)
                    val items = product.optJSONArray("item") ?: JSONArray()
                    CheckUpdateConfigResponse(
                        product.optInt("product_version"),
                        (0 until items.length()).map { toItem(items.getJSONObject(it)) }
                    )
                }
            })
        }
    } catch (e: Exception) {
        logger.w("RequestV3", "check update failed: $e")
        null
    }

    /**
     * config_code and version are required, so if either is missing the call throws and the whole
     * request returns null. For example, {"config_code":"a","version":3} gives config_version 3
     * and a null type, content, url and download flag.
     */
    private fun toItem(json: JSONObject) = UpdateConfigItem(
        json.getString("config_code"),
        json.optIntOrNull("type"),
        json.getInt("version"),
        json.optIntOrNull("config_version") ?: json.getInt("version"),
        json.optString("content").ifEmpty { null },
        json.optString("url").ifEmpty { null },
        json.optIntOrNull("download_under_wifi")
    )

    /**
     * Tells an absent field, which gives null, apart from a present one, which is read with
     * getInt.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name)) getInt(name) else null
}
