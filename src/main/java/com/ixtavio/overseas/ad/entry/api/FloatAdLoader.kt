/*
 * Loads a single floating (FLOATER) ad and returns it as an ITemplateAd. transformAd checks that
 * the first returned ad is an IFloatAd and converts it through TemplateAdConverter. notifySuccess
 * then delivers the converted ad to onFloatAdLoaded, either directly or through the main handler,
 * depending on the request's callback thread setting. The class is internal, so it can only be
 * created inside this module.
 */
package com.ixtavio.overseas.ad.entry.api

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.CheckUtils
import com.ixtavio.overseas.ad.api.AdCallbackThreadType
import com.ixtavio.overseas.ad.api.IFloatAd
import com.ixtavio.overseas.ad.api.IFloatAdListener
import com.ixtavio.overseas.ad.api.IMultipleAd
import com.ixtavio.overseas.ad.api.pro.context.ReqContext
import com.ixtavio.overseas.ad.api.pro.exception.VerifyException
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.template.ITemplateAd
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement
import com.ixtavio.overseas.ad.cmn.base.manager.MainHandlerManager
import com.ixtavio.overseas.ad.entry.nv.api.params.ReqNativeAdParams
import com.ixtavio.overseas.ad.entry.nv.api.pro.BaseAdLoaderPro
import com.ixtavio.overseas.ad.entry.nv.interapi.helper.TemplateAdConverter

/**
 * 原生广告悬浮窗类型单独处理
 */
internal class FloatAdLoader(context: Context?, posId: String,listener: IFloatAdListener?):
        BaseAdLoaderPro<IFloatAdListener, ITemplateAd>(context?.applicationContext,posId,listener){

    override val posType: List<ChannelPlacement.PosType>
        get() = listOf(ChannelPlacement.PosType.FLOATER)

    override val tag: String = "FloatAdLoader"

    override fun notifySuccess(reqAdParams: ReqNativeAdParams, ad: ITemplateAd) {
        val runnable = Runnable {
            try{
                // The listener receives the converted template ad, not the raw IFloatAd.
                // Exceptions it throws are logged under tag and not rethrown.
                listener?.onFloatAdLoaded(ad)
            }catch (e:Exception){
                AdLogUtils.w(tag,"notifySuccess.err:" ,e)
            }
        }
        // Post to the main thread only when requested and not already on it
        if (reqAdParams.adCallbackThreadOn == AdCallbackThreadType.THREAD_MAIN && !CheckUtils.isOnMainThread()) {
            MainHandlerManager.getInstance().postRunnable(runnable)
            // Returning here keeps the runnable from also running immediately on the current
            // thread after it has been queued.
            return
        }
        runnable.run()
    }

    override fun transformAd(reqContext: ReqContext, multipleAdList: List<IMultipleAd>): ITemplateAd {
        // An empty list is rejected with the count error. For a non-empty list, only the first
        // element is examined.
        multipleAdList.ifEmpty {
            throw VerifyException(ResponseErr.Res.L2.Verify.ERROR_WHEN_TRANSFORM_AD_BY_CNT)
        }
        val firstAd = multipleAdList.first()
        if (firstAd !is IFloatAd){
            throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD,"transformAd.failed.is not IFloatAd")
        }
        // A null conversion result becomes ILLEGAL_TRANSFORM_TO_AD. The message carries the ad's
        // posType and posStyle to show which combination could not be converted.
        return TemplateAdConverter.convert(context, firstAd)
            ?: throw VerifyException(ResponseErr.Res.L2.Verify.ILLEGAL_TRANSFORM_TO_AD,"transformAd.failed.transform to ITemplateAd:${firstAd.posType},${firstAd.posStyle}")
    }
}
