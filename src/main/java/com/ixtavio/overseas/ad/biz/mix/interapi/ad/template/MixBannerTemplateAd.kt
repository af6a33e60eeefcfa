/*
 * Builds and manages a banner ad view for one IAdData, and reports exposure and close events for
 * it. Most getters forward to the wrapped data, but the channel is fixed to the ad server.
 * buildTemplateView inflates the layout once, sizes and loads the media image, wires the click and
 * close handlers, applies optional styling, and opens a view monitor on adContainer with this
 * object as listener. onExpose records exposure and stops that monitor. A close from the feedback
 * dialog stores its reason in closeReason, so that destroy can include it in the close report
 * before releasing the views and ad data.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.ad.template

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.acs.base.ad.api.utils.AcsAdUtils
import com.ixtavio.ad.overseas.base.cmn.syssvc.WinMgrTool
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IMixAd
import com.ixtavio.overseas.ad.api.IViewMonitorListener
import com.ixtavio.overseas.ad.api.template.AbstractTemplateAd
import com.ixtavio.overseas.ad.api.template.TemplateAdViewAttributes
import com.ixtavio.overseas.ad.api.utils.ADLogoParams
import com.ixtavio.overseas.ad.api.utils.ADLogoTvHelper
import com.ixtavio.overseas.ad.api.utils.AdFeedbackDialogInstance
import com.ixtavio.overseas.ad.api.utils.AdImageUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.api.utils.MixReportUtils
import com.ixtavio.overseas.ad.biz.mix.api.utils.MixAdClickActionUtil
import com.ixtavio.overseas.ad.biz.mix.interapi.ext.MixAdEventLogger
import com.ixtavio.overseas.ad.biz.mix.interapi.utils.AdClickBinder
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.cmn.base.R
import com.ixtavio.overseas.ad.cmn.base.delegate.AdFrequencyDelegate
import com.ixtavio.overseas.ad.cmn.base.utils.NoDoubleClickListener
import com.ixtavio.overseas.ad.cmn.base.widget.AdFrameLayout
import com.ixtavio.overseas.ad.strategy.api.response.AppInfo

import java.util.Arrays

import com.ixtavio.overseas.ad.biz.mix.R as MixR

class MixBannerTemplateAd(context: Context, private val mAdData: IAdData) : AbstractTemplateAd(context), IViewMonitorListener, IMixAd {

    companion object {
        private const val TAG = "MixTemplateBannerAd"
    }

    private var adContainer: AdFrameLayout? = null
    /**
     * Feedback reason chosen in the close dialog; it stays 0 when destroy is reached without the
     * dialog, and that value is what reportClose receives.
     */
    private var closeReason = 0

    override fun getCreative(): Int = mAdData.creative
    override fun getAdId(): String = mAdData.id
    /**
     * The non-null assertion throws NullPointerException when the ad data has no reqId;
     * getCustomReqId below does the same for mediaReqId.
     */
    override fun getReqId(): String = getAdReqId()!!
    override fun getAdReqId(): String? = mAdData.reqId
    override fun getPosId(): String = mAdData.posId
    /**
     * Brand ads resolve their URL through AcsAdUtils; every other ad goes through AdClickBinder.
     */
    override fun getAdUrl(): String? = if (mAdData.isBrandAd) AcsAdUtils.getAdUrl(mAdData) else AdClickBinder.resolveAdUrl(mAdData)
    override fun getCustomReqId(): String = getMediaReqId()!!
    override fun getMediaReqId(): String? = mAdData.mediaReqId
    override fun getTraceId(): String? = mAdData.traceId
    override fun getUiType(): Int = mAdData.uiType
    override fun isAdValid(): Boolean = mAdData.isAdValid
    override fun getPkg(): String? = mAdData.pkg
    override fun getAppInfo(): AppInfo = mAdData.appInfo
    override fun getEcpm(): Long = mAdData.ecpm
    override fun getChannel(): Int = Channel.ADSERVER.value
    override fun getRawAdData(): IAdData = mAdData

    override fun buildTemplateView(context: Context): View? {
        return buildTemplateView(context, null)
    }

    /**
     * Any exception is logged and swallowed, so callers get whatever root container exists at that
     * point, which may be null or only partly configured.
     */
    override fun buildTemplateView(ctx: Context, templateAdViewAttributes: TemplateAdViewAttributes?): View? {
        try {
            val applicationContext = ctx.applicationContext
            resetContext(applicationContext)
            templateAdViewAttributes?.let {
                // Scene 4 turns on the screen-lock check that is later passed to onMixAdClick;
                // null attributes leave the flag as it was.
                needCheckScreenLock = it.scene == 4
            }
            // Inflation happens only once, so repeated calls reuse the same views and rebind their
            // listeners and image each time.
            if (templateAdViewRootContainer == null) {
                templateAdViewRootContainer = LayoutInflater.from(applicationContext).inflate(R.layout.templatead_banner_mix, null) as ViewGroup
            }
            templateAdViewRootContainer?.let { container ->
                adContainer = container.findViewById(R.id.ad_container)
                val mediaView = container.findViewById<ImageView>(R.id.ad_media_view)
                // Int.MAX_VALUE marks "no width given". For example, a width of 320 sets the
                // minimum width to dip2px(320), that is 320 times the screen density in pixels. A
                // width of 0 or MAX_VALUE skips the minimum width, but it is still passed to
                // calculateMediaHeight.
                var bannerAspectRatioWidth = Int.MAX_VALUE
                templateAdViewAttributes?.let {
                    bannerAspectRatioWidth = it.bannerAspectRatioWidth
                    if (Int.MAX_VALUE != bannerAspectRatioWidth && 0 != bannerAspectRatioWidth) {
                        mediaView.minimumWidth = WinMgrTool.dip2px(applicationContext, bannerAspectRatioWidth)
                    }
                }
                mediaView.layoutParams.height = AdClickBinder.calculateMediaHeight(applicationContext, mAdData.creative, bannerAspectRatioWidth)
                val currentArea = ActionArea.ACTION_AREA_MEDIA
                // Debug logging runs only when the ad log is open. The click action runs before
                // onAdClick, and a failure is logged as a warning instead of reaching the click
                // dispatcher.
                AdClickBinder.bind(mediaView, currentArea, mAdData, object : NoDoubleClickListener() {
                    override fun onNoDoubleClick(v: View) {
                        try {
                            if (AdLogUtils.isAdLogOpen()) {
                                MixAdEventLogger.reportClick(this@MixBannerTemplateAd, currentArea, "MixAdActionTemplateDelegate:$mMixAdActionTemplateDelegate")
                            }
                            MixAdClickActionUtil.onMixAdClick(mContext, currentArea, mAdData, mMixAdActionTemplateDelegate, needCheckScreenLock)
                            this@MixBannerTemplateAd.onAdClick()
                        } catch (e: Exception) {
                            AdLogUtils.w(TAG, "onViewClickListener...", e)
                        }
                    }
                }, null)
                val url = mAdData.picUrl
                // The fail drawable is handed to the loader along with the URL.
                AdImageUtils.loadImageIntoView(applicationContext, url, mediaView, applicationContext.getDrawable(R.drawable.ad_bg_media_fail))
                AdLogUtils.d(TAG, "loadImageIntoView url >> $url")
                val closeBtn = container.findViewById<ImageView>(R.id.ad_close)
                closeBtn.setOnClickListener(object : NoDoubleClickListener(){
                    override fun onNoDoubleClick(v: View) {
                        // The reason is stored first because destroy reads closeReason for its
                        // close report. With null attributes the view is auto-removed by default.
                        AdFeedbackDialogInstance.showAdFeedbackDialog(mContext,
                            { reason ->
                                closeReason = reason
                                try {
                                    var isAutoRemoveAdViewWhenDestroy = true
                                    templateAdViewAttributes?.let {
                                        isAutoRemoveAdViewWhenDestroy = it.isAutoRemoveAdViewWhenDestroy
                                    }
                                    // onAdClose fires before destroy. If the attributes turn off
                                    // auto-removal, the caller must call destroy itself for the
                                    // close report to be sent.
                                    this@MixBannerTemplateAd.onAdClose()
                                    if (isAutoRemoveAdViewWhenDestroy) {
                                        destroy()
                                    }
                                } catch (e: Exception) {
                                    AdLogUtils.e(TAG, e)
                                }
                                if (AdLogUtils.isAdLogOpen()) {
                                    MixAdEventLogger.logEvent(this@MixBannerTemplateAd, "click close ,feedback reason:$reason MixAdActionTemplateDelegate:$mMixAdActionTemplateDelegate templateAdViewAttributes:$templateAdViewAttributes")
                                }
                            }, templateAdViewAttributes)
                    }
                })
                // isForceDarkAllowed exists from API 29, but this check only disables it from API
                // 30 onward, so dark mode cannot recolor the ad on those versions.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    container.isForceDarkAllowed = false
                }
                // Monitoring starts only after the views are bound. needCheckAdViewCoverInsert
                // decides whether covering by other views is tracked.
                adContainer?.openViewMonitor(getPosId(), needCheckAdViewCoverInsert(), this)

                //change adLogoTv background and text color
                val adLogoTv = container.findViewById<TextView>(MixR.id.ad_logo_text)
                adLogoTv.setBackgroundResource(MixR.drawable.ad_logo_background_native_banner)
                adLogoTv.setTextColor(ContextCompat.getColor(applicationContext, MixR.color.ad_logo_text_color_native_banner))
                // The compliance logo details are applied only when the ad carries complianceInfo;
                // the background and text color above are set in every case.
                mAdData.complianceInfo?.let {
                    ADLogoTvHelper.setAdLogoTvInfo(
                        adLogoTv,
                        ADLogoParams.Builder()
                            .setChannel(getChannel())
                            .setOnlyShowInRussia(false)
                            .setType(1)
                            .setErId(it.erid)
                            .setUrl(it.advertiserInfoUrl)
                            .build()
                    )
                }
            }
            templateAdViewRootContainer?.let {
                templateAdViewAttributes?.let { templateAdViewAttributes ->
                    val adCloseView = it.findViewById<ImageView>(R.id.ad_close)
                    val closeButtonTintCorlor = templateAdViewAttributes.closeButtonTintColor

                    // Int.MAX_VALUE means no tint was requested. The bitmap is taken from the icon
                    // first and otherwise from the background. It is wrapped in a new
                    // BitmapDrawable, tinted, and set as the background.
                    if (adCloseView != null && closeButtonTintCorlor != Int.MAX_VALUE) {
                        val iconDrawable = adCloseView.drawable
                        val backgroundDrawable = adCloseView.background
                        val bitmapDrawable = when {
                            iconDrawable is BitmapDrawable -> iconDrawable
                            backgroundDrawable is BitmapDrawable -> backgroundDrawable
                            else -> null
                        }
                        bitmapDrawable?.let { drawable ->
                            val bitmap = drawable.bitmap
                            val tintedBitmapDrawable = BitmapDrawable(bitmap)
                            tintedBitmapDrawable.setTint(closeButtonTintCorlor)
                            adCloseView.background = tintedBitmapDrawable
                        }
                    }
                    val backgroundColor = templateAdViewAttributes.backgroundColor
                    // When the root itself is a CardView, its card background gets the color;
                    // otherwise the color goes to adContainer, and nothing happens if adContainer
                    // is null.
                    if (backgroundColor != Int.MAX_VALUE) {
                        it.let { tadRootContainer ->
                            val contentView: View? = if (tadRootContainer is CardView) {
                                tadRootContainer
                            } else {
                                adContainer
                            }
                            if (contentView is CardView) {
                                contentView.setCardBackgroundColor(backgroundColor)
                            } else {
                                contentView?.setBackgroundColor(backgroundColor)
                            }
                        }
                    }
                }

            }
        } catch (e: Exception) {
            AdLogUtils.e(TAG, e)
        }
        return templateAdViewRootContainer
    }

    override fun isViewCover(isCover: Boolean) {
        // do nothing
    }

    /**
     * posId starts as "" so the error log still works if getPosId throws. Any failure in logging,
     * reporting, or frequency recording skips the remaining steps, including closeViewMonitor and
     * onAdExpose.
     */
    override fun onExpose() {
        var posId = ""
        try {
            posId = getPosId()
            //log
            MixAdEventLogger.reportExposure(this)
            //report
            MixReportUtils.recordAdExpEvent(mContext, mAdData)
            // Stores the exposure time for this position, keyed by posId, for frequency control.
            AdFrequencyDelegate.recordAdExpTime(mContext, posId)

            //曝光之后, 不再需要统计曝光被遮挡
            adContainer?.closeViewMonitor()
            onAdExpose()
        } catch (e: Exception) {
            AdLogUtils.d(TAG, "onExpose err!! ===> posId:$posId ad:$mAdData", e)
        }
    }

    /**
     * Collapses both views to zero size and nulls adContainer, so a second call skips that block.
     * Any exception, including one from missing layout params, is caught and only logged.
     */
    override fun destroy() {
        try {
            adContainer?.let {
                it.closeViewMonitor()
                it.removeAllViews()
                it.layoutParams.height = 0
                adContainer = null
            }

            templateAdViewRootContainer?.let {
                it.layoutParams.width = 0
                it.layoutParams.height = 0
            }

            AdLogUtils.d(TAG, "destroy...")
            // The close report is guarded by mIsDestroy, which is checked before super.destroy
            // runs, and it carries closeReason (0 if the dialog was never used).
            if (!mIsDestroy) {
                MixReportUtils.reportClose(mContext, mAdData, closeReason)
            }
            // The ad data is released before the base class cleanup in super.destroy.
            mAdData.destroy()
            super.destroy()
        } catch (e: Exception) {
            AdLogUtils.d(TAG, "destroy..." + Arrays.toString(e.stackTrace))
        }
    }

}
