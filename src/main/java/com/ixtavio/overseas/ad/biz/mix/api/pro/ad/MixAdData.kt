/*
 * Wraps one ad's JSONObject and reads each IAdData field from it on every call. fill and the
 * setters write into the same object, so the disk cache can store the JSON as it is. The channel
 * is always the ad server, whatever the JSON says. destroy only sets a flag, which isAdValid
 * checks.
 */
package com.ixtavio.overseas.ad.biz.mix.api.pro.ad

import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.strategy.api.response.AppInfo
import com.ixtavio.overseas.ad.strategy.api.response.ComplianceInfo
import org.json.JSONObject

/**
 * One ad of the ad server, kept as the JSON it came in; the load fills in posId, placement and
 * request ids, so the JSON is also what the disk cache stores.
 */
class MixAdData(val json: JSONObject) : IAdData {
    /**
     * The flag is volatile, so a destroy on one thread is seen by isAdValid on another.
     */
    @Volatile
    private var destroyed = false

    fun fill(posId: String?, placementId: String?, reqId: String?, mediaReqId: String?, chainId: String?) {
        // JSONObject.put with a null value removes the key, so a null argument clears that field
        // and its getter returns null.
        json.put(POS_ID, posId).put(PLACEMENT_ID, placementId).put(REQ_ID, reqId)
            .put(MEDIA_REQ_ID, mediaReqId).put(CHAIN_ID, chainId)
    }

    fun setReqId(reqId: String?) {
        json.put(REQ_ID, reqId)
    }

    fun setMediaReqId(mediaReqId: String?) {
        json.put(MEDIA_REQ_ID, mediaReqId)
    }

    /**
     * The isNull check makes a missing key or a JSON null give null instead of optString's text.
     * Numbers come back as their text.
     */
    private fun str(key: String): String? = if (json.isNull(key)) null else json.optString(key)

    /**
     * A missing id gives "", which makes isAdValid false.
     */
    override fun getId(): String = json.optString("id")
    override fun getReqId(): String? = str(REQ_ID)
    override fun getMediaReqId(): String? = str(MEDIA_REQ_ID)
    override fun getChainId(): String? = str(CHAIN_ID)
    /**
     * optInt gives 0 for a missing or unparsable value, and the same holds for the other int
     * getters.
     */
    override fun getPosType(): Int = json.optInt("posType")
    override fun getPosStyle(): Int = json.optInt("posStyle")
    override fun getCreative(): Int = json.optInt("creative")
    override fun getUiType(): Int = json.optInt("uiType")
    override fun isBrandAd(): Boolean = json.optBoolean("brandAd")

    /** Not destroyed, with an id, and not past its expireTime (ms; 0 never expires). */
    override fun isAdValid(): Boolean {
        val expireTime = json.optLong("expireTime")
        // For example, with expireTime 1000, the ad is valid at time 999 and expired from 1000 on.
        // A missing expireTime reads as 0.
        return !destroyed && getId().isNotEmpty() && (expireTime == 0L || System.currentTimeMillis() < expireTime)
    }

    override fun getEcpm(): Long = json.optLong("ecpm")
    override fun getPicUrl(): String? = str("picUrl")
    override fun getBtnText(): String? = str("btnText")
    /**
     * This always returns an AppInfo. Without an appInfo object all three fields are null; with
     * one, a missing name is "".
     */
    override fun getAppInfo(): AppInfo = json.optJSONObject("appInfo").let {
        AppInfo(it?.optString("appName"), it?.optString("pkgName"), it?.optString("versionName"))
    }

    /**
     * Returns null when the JSON has no complianceInfo object.
     */
    override fun getComplianceInfo(): ComplianceInfo? = json.optJSONObject("complianceInfo")?.let {
        ComplianceInfo(it.optString("erid"), it.optString("advertiserInfoUrl"))
    }

    override fun simpleInfoToString(): String = "MixAdData(id=${getId()}, posId=${getPosId()}, title=${getTitle()}, ecpm=${getEcpm()})"

    override fun destroy() {
        destroyed = true
    }

    override fun getPosId(): String? = str(POS_ID)
    override fun getPlacementId(): String? = str(PLACEMENT_ID)
    /**
     * The channel is fixed to the ad server, whatever the JSON holds.
     */
    override fun getChannel(): String = Channel.ADSERVER.value.toString()
    override fun getTraceId(): String? = str("traceId")
    override fun getTitle(): String? = str("title")
    override fun getPkg(): String? = str("pkg")
    override fun getTypeCode(): String? = str("typeCode")
    override fun getDplUrl(): String? = str("dplUrl")
    override fun getEdlUrl(): String? = str("edlUrl")
    override fun getTargetUrl(): String? = str("targetUrl")
    override fun getOnelinkUrl(): String? = str("onelinkUrl")
    override fun getStoreType(): Int = json.optInt("storeType")
    override fun getH5Engine(): Int = json.optInt("h5Engine")

    override fun toString(): String = simpleInfoToString()

    companion object {
        private const val POS_ID = "posId"
        private const val PLACEMENT_ID = "placementId"
        private const val REQ_ID = "reqId"
        private const val MEDIA_REQ_ID = "mediaReqId"
        private const val CHAIN_ID = "chainId"
    }
}
