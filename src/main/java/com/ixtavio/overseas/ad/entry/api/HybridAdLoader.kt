/*
 * Loads one ad whose placement may be any of six types and wraps it in a Hybrid holder, so a
 * single IHybridAdListener can receive it. transformAd picks the wrapper from the runtime type of
 * the first returned ad, and notifySuccess unwraps it, calling the listener method that matches
 * the wrapper class. The two when blocks must stay in step: a wrapper produced in transformAd but
 * missing from notifySuccess matches no branch, and no callback fires.
 */
package com.ixtavio.overseas.ad.entry.api

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.CheckUtils
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IBannerAd
import com.ixtavio.overseas.ad.api.IFloatAd
import com.ixtavio.overseas.ad.api.IHybridAdListener
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.INativeAd
import com.ixtavio.overseas.ad.api.IRankingsAd
import com.ixtavio.overseas.ad.api.IRawDataAd
import com.ixtavio.overseas.ad.api.IRewardedAd
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.VerifyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.biz.mix.api.MixStandardAdHelper
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.manager.MainHandlerManager
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.entry.nv.api.pro.BaseAdLoaderPro
import com.ixtavio.overseas.ad.entry.nv.interapi.helper.TemplateAdConverter

/**
 * 混合类型加载器
 */
class HybridAdLoader(context: Context?, posID: String,listener: IHybridAdListener?):
    BaseAdLoaderPro<IHybridAdListener, IHybridAd>(context?.applicationContext,posID,listener){

    override val tag: String = "HybridAdLoader"

    /**
     * The list is rebuilt on every read. transformAd has branches for native, banner, float,
     * app-open, interstitial and rewarded ad interfaces.
     */
    override val posType: List<ChannelPlacement.PosType>
        get() = listOf(ChannelPlacement.PosType.NATIVE,ChannelPlacement.PosType.BANNER,ChannelPlacement.PosType.FLOATER,ChannelPlacement.PosType.APP_OPEN,ChannelPlacement.PosType.INTERSTITIAL,ChannelPlacement.PosType.REWARDED)

    override fun notifySuccess(reqAdParams: ReqNativeAdParams, ad: IHybridAd) {

        val runnable = Runnable {
            when(ad){
                is HybridAppOpenAd ->{
                    listener?.onAppOpenAdLoaded(ad.realAd)
                }
                is HybridInterstitialAdAd ->{
                    listener?.onInterstitialAdLoaded(ad.realAd)
                }
                is HybridRankingsAd ->{
                    listener?.onStandardAdLoaded(ad.realAd)
                }
                is HybridRewardedAd ->{
                    listener?.onRewardedAdLoaded(ad.realAd)
                }
                is HybridTemplateAd->{
                    // Template ads are reported with the posType and posStyle resolved in
                    // transformAd, so the listener can tell native, banner and float ads apart.
                    listener?.onTemplateAdLoaded(ad.posType,ad.posStyle,ad.realAd)
                }
            }
        }
        // Post to the main thread only when requested and not already on it
        if (reqAdParams.adCallbackThreadOn == AdCallbackThreadType.THREAD_MAIN && !CheckUtils.isOnMainThread()) {
            MainHandlerManager.getInstance().postRunnable(runnable)
            return
        }
        runnable.run()
    }

    override fun transformAd(reqContext: ReqContext, multipleAdList: List<IMultipleAd>): IHybridAd {
        multipleAdList.ifEmpty {
            throw VerifyException(ResponseErr.Res.L2.Verify.ERROR_WHEN_TRANSFORM_AD_BY_CNT)
        }
        val firstAd = multipleAdList.first()
        when(firstAd){
            is IRawDataAd -> {
                throw VerifyException(ResponseErr.Res.L2.Verify.NOT_SUPPORT_RANK_LIST, "transformAd.failed.not supported rank list ad")
            }
            is IRankingsAd ->{
                // Rankings ads pass through MixStandardAdHelper.transform before wrapping, and
                // they reach the listener through onStandardAdLoaded.
                return HybridRankingsAd(MixStandardAdHelper.transform(firstAd))
            }
            is INativeAd,is IBannerAd,is IFloatAd->{
                // Unlike FloatAdLoader, this conversion uses ContextHelper's app context rather
                // than the loader's context.
                val templateAd = TemplateAdConverter.convert(ContextHelper.getAppContext(), firstAd)
                val posType = ChannelPlacement.PosType.fromValue(firstAd.posType)!!
                val posStyle = ChannelPlacement.PosStyle.fromValue(firstAd.posStyle)!!
                return HybridTemplateAd(posType,posStyle,templateAd!!)
            }
            is IAppOpenAd->{
                return HybridAppOpenAd(firstAd)
            }
            is IInterstitialAd->{
                return HybridInterstitialAdAd(firstAd)
            }
            is IRewardedAd->{
                return HybridRewardedAd(firstAd)
            }
            else -> throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD,"transformAd.failed.is not supported")
        }
    }
}
