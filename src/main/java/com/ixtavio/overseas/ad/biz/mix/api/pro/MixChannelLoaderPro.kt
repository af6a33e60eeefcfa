/*
 * Loads ads from the ad-server channel through the steps of the base loader. The request is a GET
 * URL string, the response is the body text, and parsing turns it into a list of MixAd. The later
 * steps work on that list: they fill in the request ids, drop invalid ads, save the rest to the
 * disk cache and hand them out as IMultipleAd. Each step reports failure with a ChannelException
 * that carries a response error code.
 */
package com.ixtavio.overseas.ad.biz.mix.api.pro

import com.ixtavio.overseas.ad.api.AdInitCallbacks
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.BaseChannelLoaderPro
import com.ixtavio.overseas.ad.api.pro.context.ChannelReqContext
import com.ixtavio.overseas.ad.api.pro.exception.ChannelException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAd
import com.ixtavio.overseas.ad.biz.mix.api.pro.ad.MixAdData
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.strategy.api.response.AdObtainType
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * The ad server channel (5): GETs {adServerUrl}/ads for the channel's placement and turns the answer
 * {"code":0,"ads":[...]} into one ad class per position type.
 */
class MixChannelLoaderPro : BaseChannelLoaderPro<String, String, MutableList<MixAd>?>(Channel.ADSERVER.value) {

    override val tag: String = "MixChannelLoaderPro"

    override fun initChannel(channelReqContext: ChannelReqContext) {
        // A null or empty server URL fails the load before any request is built.
        if (AdInitCallbacks.getAdServerUrl().isNullOrEmpty()) throw ChannelException(ResponseErr.Show.Common.L2.REQUEST_ERROR, "no ad server")
    }

    override fun buildRequest(channelReqContext: ChannelReqContext): String {
        // Null posId or placementId are sent as empty values. Values are URL-encoded and keys are
        // not; for example, posId "p 1", placementId "x" and adCnt 3 give
        // "posId=p+1&placementId=x&adCnt=3".
        val query = mapOf(
            "posId" to channelReqContext.posIdInfoData.adPosId,
            "placementId" to channelReqContext.channelInfo.placementId,
            "adCnt" to channelReqContext.requestAdParams.adCnt.toString(),
        ).entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value.orEmpty(), "UTF-8")}" }
        return "${AdInitCallbacks.getAdServerUrl()}/ads?$query"
    }

    override fun requestAd(channelReqContext: ChannelReqContext, request: String): String {
        try {
            val conn = URL(request).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            try {
                // Any status other than 200 fails with that status as the raw code, and the body
                // is not read.
                if (conn.responseCode != HttpURLConnection.HTTP_OK) throw ChannelException(
                    ResponseErr.Show.Common.L2.REQUEST_ERROR, "http:${conn.responseCode}", conn.responseCode
                )
                return conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                // The finally disconnects whether the body was returned or an exception was
                // thrown.
                conn.disconnect()
            }
        } catch (e: IOException) {
            // Connect, timeout and read IOExceptions become REQUEST_ERROR, with the exception text
            // as the message.
            throw ChannelException(ResponseErr.Show.Common.L2.REQUEST_ERROR, e.toString())
        }
    }

    override fun parseData(channelReqContext: ChannelReqContext, response: String): MutableList<MixAd> {
        val json = JSONObject(response)
        // A missing code reads as 0 and is taken as success. A non-zero code fails with the
        // server's msg, and the code becomes the raw code.
        val code = json.optInt("code")
        if (code != 0) throw ChannelException(ResponseErr.Show.Common.L2.REQUEST_ERROR, json.optString("msg"), code)
        val ads = json.optJSONArray("ads")
        // A missing "ads" array gives an empty list. ads!! is reached only when the length is
        // above zero, and ads of an unknown position type are dropped by mapNotNull.
        return (0 until (ads?.length() ?: 0)).mapNotNull {
            MixAd.create(MixAdData(ads!!.getJSONObject(it)), AdObtainType.AD_OBTAIN_TYPE_NET)
        }.toMutableList()
    }

    override fun fillInfoIntoAd(channelReqContext: ChannelReqContext, request: String, ad: MutableList<MixAd>?) {
        val params = channelReqContext.requestAdParams
        ad?.forEach {
            // The ids are written into each ad's JSON, so the entries the disk cache later stores
            // carry them.
            it.adData.fill(
                channelReqContext.posIdInfoData.adPosId, channelReqContext.channelInfo.placementId,
                params.reqId, params.mediaReqId, params.chainId
            )
        }
    }

    /** Drops invalid ads (expired or without id); none left is NO_AD. */
    override fun filterAd(channelReqContext: ChannelReqContext, ad: MutableList<MixAd>?) {
        // For example, of 3 ads with 2 expired, 1 is kept. If all are dropped, or the list is
        // null, the load fails with NO_AD and the placement id.
        ad?.removeAll { !it.adData.isAdValid }
        if (ad.isNullOrEmpty()) throw ChannelException(ResponseErr.Show.Common.L2.NO_AD, "placementId:${channelReqContext.channelInfo.placementId}")
    }

    override fun dataPersistence(channelReqContext: ChannelReqContext, response: String, ad: MutableList<MixAd>?) {
        val posId = channelReqContext.posIdInfoData.adPosId ?: return
        // With a null posId nothing is saved.
        MixChannelDiskCacheHelper.saveAds(posId, ad.orEmpty().map { it.adData })
    }

    override fun loadAdResource(channelReqContext: ChannelReqContext, ad: MutableList<MixAd>?) {
        // Nothing to fetch here: the pictures load when the template view is built.
    }

    /**
     * A null list is handed out as an empty list.
     */
    override fun transformAd(channelReqContext: ChannelReqContext, ad: MutableList<MixAd>?): List<IMultipleAd> = ad.orEmpty()

    override fun getReportShowData(channelReqContext: ChannelReqContext, ad: MutableList<MixAd>?): Pair<IMultipleAd?, String> =
        Pair(ad?.firstOrNull(), "adCnt=${ad?.size ?: 0},adIds=${ad?.joinToString(",") { it.adData.id }.orEmpty()}")

    companion object {
        private const val TIMEOUT = 10_000
    }
}
