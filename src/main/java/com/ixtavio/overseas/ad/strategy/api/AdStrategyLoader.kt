/*
 * Fetches a posId's strategy from the ad server over HTTP and keeps it in one process-wide map, so
 * each posId is fetched once and later reads come from memory. getPosIdInfoDataNew checks the map,
 * builds the request from the init callbacks' server URL, reads the JSON body, parses it and
 * stores it. Any failure before parsing surfaces as a StrategyException with NO_STRATEGY.
 * getCachedPosIdInfoData only reads the map and never fetches.
 */
package com.ixtavio.overseas.ad.strategy.api

import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.pro.exception.StrategyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.strategy.api.response.ChannelPosInfoData
import com.ixtavio.overseas.ad.strategy.api.response.PosIdInfoData
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap

/**
 * Fetches each posId's strategy from the ad server once and keeps it.
 */
class AdStrategyLoader private constructor() {

    /**
     * Keyed by posId. The concurrent map lets lookups and stores run on any thread, and this class
     * never removes an entry.
     */
    private val strategies = ConcurrentHashMap<String, PosIdInfoData>()

    /** The kept strategy, or null when it was never fetched. */
    fun getCachedPosIdInfoData(posId: String?): PosIdInfoData? = posId?.let { strategies[it] }

    /**
     * The kept strategy, fetched first when needed; NO_STRATEGY when the server has none for the
     * posId or cannot be reached.
     */
    fun getPosIdInfoDataNew(posId: String): PosIdInfoData {
        strategies[posId]?.let { return it }
        val base = AdInitCallbacks.getAdServerUrl()
            ?: throw StrategyException(ResponseErr.Res.L2.Strategy.NO_STRATEGY, "no ad server")
        val json = try {
            // The posId is URL-encoded as UTF-8, so "a b" is sent as "a+b".
            val conn = URL("$base/strategy?posId=${URLEncoder.encode(posId, "UTF-8")}").openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            try {
                // Reading responseCode performs the request, and any answer other than 200 becomes
                // NO_STRATEGY with the code in the message.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                    throw StrategyException(ResponseErr.Res.L2.Strategy.NO_STRATEGY, "posId:$posId,http:${conn.responseCode}")
                }
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
        } catch (e: StrategyException) {
            throw e
        } catch (e: Exception) {
            throw StrategyException(ResponseErr.Res.L2.Strategy.NO_STRATEGY, "posId:$posId,${e.message}")
        }
        // Stored only after a successful parse, so a failed fetch leaves no entry and the next
        // call asks the server again.
        return parse(posId, JSONObject(json)).also { strategies[posId] = it }
    }

    private fun parse(posId: String, json: JSONObject): PosIdInfoData {
        val channels = json.optJSONArray("channels")
        return PosIdInfoData(
            adPosId = json.optString("adPosId", posId),
            channelPosInfoDataList = (0 until (channels?.length() ?: 0)).map {
                // channels!! cannot fail here: when the array is missing the range is 0 until 0
                // and this lambda never runs. channel and posType are required, because getInt
                // throws if either is absent, while posStyle and placementId fall back to their
                // opt defaults.
                val c = channels!!.getJSONObject(it)
                ChannelPosInfoData(c.getInt("channel"), c.getInt("posType"), c.optInt("posStyle"), c.optString("placementId"))
            },
            preRequestWhenLoadAd = json.optBoolean("preRequestWhenLoadAd"),
            mediaPreRequest = if (json.optBoolean("mediaPreRequest", true)) PosIdInfoData.MediaPreRequest.ENABLE
            else PosIdInfoData.MediaPreRequest.DISABLE,
            realRequestTimeout = json.optLong("realRequestTimeout"),
            isShowInstallButton = json.optInt("isShowInstallButton"),
            isShowCornerMark = json.optLong("isShowCornerMark"),
            userProtectionTime = json.optLong("userProtectionTime"),
            maxExpCntPerDay = json.optInt("maxExpCntPerDay"),
            minExpInterval = json.optLong("minExpInterval"),
        )
    }

    companion object {
        private const val TIMEOUT = 5000

        private val instance = AdStrategyLoader()

        @JvmStatic
        fun getInstance(): AdStrategyLoader = instance
    }
}
