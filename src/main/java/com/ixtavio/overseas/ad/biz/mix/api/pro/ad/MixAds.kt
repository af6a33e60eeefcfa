/*
 * MixAd adapts a MixAdData to IMultipleAd and reads position, ecpm and data through to it. create
 * picks the subclass from the position type, and for native ads from the style. Each subclass adds
 * only its marker interface. Handing an ad out through setReqId also removes it from the disk
 * cache, which ties the pool and the file together.
 */
package com.ixtavio.overseas.ad.biz.mix.api.pro.ad

import com.ixtavio.overseas.ad.api.AdRequestType
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IBannerAd
import com.ixtavio.overseas.ad.api.IFloatAd
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.INativeAd
import com.ixtavio.overseas.ad.api.IRankingsAd
import com.ixtavio.overseas.ad.api.IRawDataAd
import com.ixtavio.overseas.ad.api.IRewardedAd
import com.ixtavio.overseas.ad.biz.mix.api.pro.MixChannelDiskCacheHelper
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement.PosStyle
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement.PosType
import com.ixtavio.overseas.ad.strategy.api.response.AdObtainType

/**
 * An ad of the ad server channel; its class is the interface the loaders test for.
 */
abstract class MixAd(private val adData: MixAdData, private val obtainType: AdObtainType) : IMultipleAd {
    /**
     * The fields are volatile, so a value set on one thread is seen by toString on another.
     */
    @Volatile
    private var requestType: AdRequestType? = null

    @Volatile
    private var transparency: String? = null

    override fun getAdData(): MixAdData = adData
    override fun getChannel(): Int = Channel.ADSERVER.value
    /**
     * These read through to the JSON on every call, so any change there shows up here.
     */
    override fun getPosType(): Int = adData.posType
    override fun getPosStyle(): Int = adData.posStyle
    override fun getEcpm(): Long = adData.ecpm
    /**
     * The loader creates ads with NET and the disk cache with DISK.
     */
    override fun getObtainType(): Int = obtainType.value

    /** Called when a load hands the ad out: from then on the disk cache no longer offers it. */
    override fun setReqId(reqId: String?) {
        // The cache removal is keyed by posId and id, so an ad without a posId stays in the file.
        // It reads and rewrites the file on the caller's thread.
        adData.setReqId(reqId)
        MixChannelDiskCacheHelper.removeAd(adData)
    }

    override fun setMediaReqId(mediaReqId: String?) = adData.setMediaReqId(mediaReqId)

    override fun setAdRequestType(adRequestType: AdRequestType?) {
        requestType = adRequestType
    }

    override fun setMediaTransparency(mediaTransparency: String?) {
        transparency = mediaTransparency
    }

    override fun toString(): String = "${javaClass.simpleName}(${adData.simpleInfoToString()}, obtainType=$obtainType, requestType=$requestType)"

    companion object {
        /** The ad class for the ad's position type (and, for native ads, its style). */
        @JvmStatic
        fun create(adData: MixAdData, obtainType: AdObtainType): MixAd? = when (PosType.fromValue(adData.posType)) {
            PosType.APP_OPEN -> MixAppOpenAd(adData, obtainType)
            PosType.INTERSTITIAL -> MixInterstitialAd(adData, obtainType)
            PosType.BANNER -> MixBannerAd(adData, obtainType)
            PosType.FLOATER -> MixFloatAd(adData, obtainType)
            PosType.REWARDED -> MixRewardedAd(adData, obtainType)
            PosType.NATIVE -> when (PosStyle.fromValue(adData.posStyle)) {
                PosStyle.RANKINGS -> MixRankingsAd(adData, obtainType)
                PosStyle.RAW_DATA -> MixRawDataAd(adData, obtainType)
                else -> MixNativeAd(adData, obtainType)
            }
            // An unknown position type gives null; the loader and the disk cache drop such ads
            // through mapNotNull.
            null -> null
        }
    }
}

/**
 * The subclasses add nothing but their interface, so callers tell the kind of ad by a type check.
 */
class MixAppOpenAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IAppOpenAd
class MixInterstitialAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IInterstitialAd
class MixNativeAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), INativeAd
class MixBannerAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IBannerAd
class MixFloatAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IFloatAd
class MixRewardedAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IRewardedAd
class MixRankingsAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IRankingsAd
class MixRawDataAd(adData: MixAdData, obtainType: AdObtainType) : MixAd(adData, obtainType), IRawDataAd
