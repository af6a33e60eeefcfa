/*
 * Holds the cloud JSON config as one object that is swapped whole. Every getter reads the current
 * object and returns its caller's default for a missing key.
 */
package com.ixtavio.overseas.ad.strategy.api.cloudconfig

import org.json.JSONObject

/**
 * The SDK's cloud JSON config, set by the app with updateConfig (init takes none); until then each
 * getter falls back to the default its caller gives.
 */
object CloudJsonConfigUtil {
    @Volatile
    private var config = JSONObject()

    @JvmStatic
    fun updateConfig(json: JSONObject?) {
        // A null config resets to an empty object, so every getter goes back to its default.
        config = json ?: JSONObject()
    }

    @JvmStatic
    fun getAdPoolReserveTime(default: Int): Int = config.optInt("adPoolReserveTime", default)

    @JvmStatic
    fun getBoolean(key: String, default: Boolean): Boolean = config.optBoolean(key, default)

    /** Channels the config forbids to init in a region: {"channelInitForbidden": {"XX": [5]}}. */
    @JvmStatic
    fun getForbiddenChannels(region: String): List<Int> {
        // A missing object or region gives an empty list. With the example above, region "XX"
        // returns [5].
        val array = config.optJSONObject("channelInitForbidden")?.optJSONArray(region) ?: return emptyList()
        return (0 until array.length()).map { array.getInt(it) }
    }
}
