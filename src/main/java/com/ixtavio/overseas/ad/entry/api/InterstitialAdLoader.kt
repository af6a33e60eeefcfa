/*
 * Loads a single interstitial ad for one placement ID, with the request limited to the
 * INTERSTITIAL type. transformAd accepts the first returned ad only if it is an IInterstitialAd
 * and returns it unchanged. notifySuccess passes it to onInterstitialAdLoaded, either on the
 * caller's thread or through the main handler.
 */
package com.ixtavio.overseas.ad.entry.api

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.CheckUtils
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IInterstitialAd
import com.ixtavio.overseas.ad.api.IInterstitialAdListener
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.VerifyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.manager.MainHandlerManager
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.entry.nv.api.pro.BaseAdLoaderPro

/**
 * 插屏广告单独加载器
 */
internal class InterstitialAdLoader(context: Context?, posId: String,listener: IInterstitialAdListener?):
    BaseAdLoaderPro<IInterstitialAdListener, IInterstitialAd>(context?.applicationContext,posId,listener){
    override val posType: List<ChannelPlacement.PosType>
        get() = listOf(ChannelPlacement.PosType.INTERSTITIAL)

    override val tag: String = "InterstitialAdLoader"

    override fun notifySuccess(reqAdParams: ReqNativeAdParams, ad: IInterstitialAd) {
        val runnable = Runnable {
            try{
                // Exceptions from the listener are logged under tag and not rethrown, so a failing
                // callback does not disturb the thread that runs it.
                listener?.onInterstitialAdLoaded(ad)
            }catch (e:Exception){
                AdLogUtils.w(tag,"notifySuccess.err:", e)
            }
        }
        // Post to the main thread only when requested and not already on it
        if (reqAdParams.adCallbackThreadOn == AdCallbackThreadType.THREAD_MAIN && !CheckUtils.isOnMainThread()) {
            // The listener then runs later on the main thread; the return below keeps it from also
            // running immediately.
            MainHandlerManager.getInstance().postRunnable(runnable)
            return
        }
        runnable.run()
    }

    override fun transformAd(reqContext: ReqContext, multipleAdList: List<IMultipleAd>): IInterstitialAd {
        // The result of ifEmpty is discarded; the call serves only to throw the count error on an
        // empty list.
        multipleAdList.ifEmpty {
            throw VerifyException(ResponseErr.Res.L2.Verify.ERROR_WHEN_TRANSFORM_AD_BY_CNT)
        }
        val firstAd = multipleAdList.first()
        if (firstAd !is IInterstitialAd){
            throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD,"transformAd.failed.is not IInterstitialAd")
        }
        return firstAd
    }
}
