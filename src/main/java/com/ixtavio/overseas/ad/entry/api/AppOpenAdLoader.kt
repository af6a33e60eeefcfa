/*
 * Loads a single app-open ad for one placement ID by filling in the app-open specifics of
 * BaseAdLoaderPro. The placement type list names only APP_OPEN, transformAd narrows the returned
 * ad list to one IAppOpenAd, and notifySuccess hands that ad to the listener on the thread the
 * request asked for. A null Context is passed on as null; otherwise its application context is
 * kept.
 */
package com.ixtavio.overseas.ad.entry.api

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.CheckUtils
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IAppOpenAd
import com.ixtavio.overseas.ad.api.IAppOpenAdListener
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.VerifyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.utils.OverseasAdLoaderLogger
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.manager.MainHandlerManager
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.entry.nv.api.pro.BaseAdLoaderPro

/**
 * 开屏广告单独加载器
 */
class AppOpenAdLoader(context: Context?, posId: String,listener: IAppOpenAdListener?):
    BaseAdLoaderPro<IAppOpenAdListener, IAppOpenAd>(context?.applicationContext,posId,listener){

    override val tag: String = "AppOpenAdLoader"

    override fun synchronousPullStrategy(): Boolean = false

    override val posType: List<ChannelPlacement.PosType>
        get() = listOf(ChannelPlacement.PosType.APP_OPEN)

    override fun notifySuccess(reqAdParams: ReqNativeAdParams, ad: IAppOpenAd) {
        val runnable = Runnable {
            try{
                listener?.onAppOpenAdLoaded(ad)
            }catch (e:Exception){
                // The tag and posId are logged with the exception, which is then swallowed, so a
                // failing listener does not escape into the loader or the main-thread handler.
                OverseasAdLoaderLogger.w(tag,"notifySuccess.err:",e ,posId)
            }
        }
        // Post to the main thread only when requested and not already on it
        if (reqAdParams.adCallbackThreadOn == AdCallbackThreadType.THREAD_MAIN && !CheckUtils.isOnMainThread()) {
            MainHandlerManager.getInstance().postRunnable(runnable)
            return
        }
        // This is reached when the request did not ask for the main thread or the caller is
        // already on it, so the ad is delivered before notifySuccess returns.
        runnable.run()
    }

    override fun transformAd(reqContext: ReqContext, multipleAdList: List<IMultipleAd>): IAppOpenAd {
        // An empty list fails with the count error before first() could throw
        // NoSuchElementException. Only the first ad is used, and any others are ignored.
        multipleAdList.ifEmpty {
            throw VerifyException(ResponseErr.Res.L2.Verify.ERROR_WHEN_TRANSFORM_AD_BY_CNT)
        }
        val firstAd = multipleAdList.first()
        if (firstAd !is IAppOpenAd){
            throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD,"transformAd.failed.is not IAppOpenAd")
        }
        return firstAd
    }
}
