/*
 * Builds and runs an icon-style template ad: it inflates a layout and binds the image, title,
 * compliance logo and an optional call-to-action download button, then applies dynamic attributes,
 * where Int.MAX_VALUE or Float.MAX_VALUE means keep the layout default. Every bound view shares
 * one double-click-guarded listener that reads an ActionArea from the view's tag; CTA clicks go to
 * an ActionStrategy, other areas go to MixAdClickActionUtil. When the CTA is shown,
 * buildTemplateView picks that strategy and registers a ProgressCallback whose updates are checked
 * against the stored status and then posted to the button to change its look and send reports. On
 * API 29 and above, pausing and resuming that callback follows the host Activity's lifecycle, held
 * through a weak reference. buildTemplateView must run before exposure or clicks, and destroy
 * undoes the monitor, callback, lifecycle binding and ad data.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.ad.template

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.acs.base.ad.api.utils.AcsAdUtils
import com.ixtavio.ad.overseas.base.cmn.syssvc.ConnMgrTool
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IMixAd
import com.ixtavio.overseas.ad.api.IViewMonitorListener
import com.ixtavio.overseas.ad.api.template.AbstractTemplateAd
import com.ixtavio.overseas.ad.api.template.TemplateAdViewAttributes
import com.ixtavio.overseas.ad.api.utils.ADLogoParams
import com.ixtavio.overseas.ad.api.utils.ADLogoTvHelper
import com.ixtavio.overseas.ad.api.utils.AdImageUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.api.utils.MixReportUtils
import com.ixtavio.overseas.ad.biz.mix.R
import com.ixtavio.overseas.ad.biz.mix.api.utils.MixAdClickActionUtil
import com.ixtavio.overseas.ad.biz.mix.interapi.action.ActionStrategy
import com.ixtavio.overseas.ad.biz.mix.interapi.action.ActionTypeChecker
import com.ixtavio.overseas.ad.biz.mix.interapi.action.ConnectedActionStrategy
import com.ixtavio.overseas.ad.biz.mix.interapi.action.FallbackActionStrategy
import com.ixtavio.overseas.ad.biz.mix.interapi.action.ProgressCallback
import com.ixtavio.overseas.ad.biz.mix.interapi.action.TemplateActionStrategy
import com.ixtavio.overseas.ad.biz.mix.interapi.ext.MixAdEventLogger
import com.ixtavio.overseas.ad.biz.mix.interapi.utils.AdClickBinder
import com.ixtavio.overseas.ad.biz.strategy.proto.Channel
import com.ixtavio.overseas.ad.cmn.base.delegate.AdFrequencyDelegate
import com.ixtavio.overseas.ad.cmn.base.delegate.AdStrategyDelegate
import com.ixtavio.overseas.ad.cmn.base.utils.NoDoubleClickListener
import com.ixtavio.overseas.ad.cmn.base.widget.AdFrameLayout
import com.ixtavio.overseas.ad.cmn.base.widget.DownloadProgressButton
import com.ixtavio.overseas.ad.strategy.api.response.AppInfo

import java.lang.ref.Reference
import java.lang.ref.WeakReference
import java.util.Arrays

/**
 * 模版图标广告
 */
class MixTemplateIconAd(context: Context, mAdData: IAdData): AbstractTemplateAd(context),IViewMonitorListener, IMixAd {

    /**
     * Root ad container found during the build; it carries the view monitor and the blank-area
     * click, and destroy sets it to null.
     */
    private var adFrameLayout: AdFrameLayout? = null
    private val adData: IAdData
    /**
     * Last download status received from the progress callback; -1 is the starting value, set
     * again on each strategy registration. configureCtaButton reads it to choose the button text,
     * and onDownloadProgress compares new statuses against it.
     */
    protected var status = -1
    /**
     * Last download progress stored by onDownloadProgress; configureCtaButton restores it when the
     * button is rebuilt.
     */
    private var progress = 0f
    /**
     * Strategy chosen in registerActionStrategy; it stays null when the CTA button is not shown,
     * so no progress callback exists in that case.
     */
    protected var actionStrategy: ActionStrategy? = null
    /**
     * The exact callback instance is kept so it can be unregistered, paused and resumed against
     * the same package later.
     */
    protected var progressCallback: ProgressCallback? = null
    /**
     * Weak reference to the Activity whose lifecycle callbacks are registered, so the ad does not
     * keep that Activity alive.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Set by a CTA click and consumed by the next dispatched status; only a -1 status can act on
     * it, by sending the click to the fallback path when there is no network.
     */
    protected var pendingNetCheck = false
    /**
     * Only read during buildTemplateView, so setCtaHidden must be called before building for the
     * button to stay hidden.
     */
    private var ctaHidden: Boolean = false
    /**
     * Makes reportDownload fire once per download run; status 0 sets it and status -1 clears it.
     */
    private var downloadReported: Boolean = false

    init {
        this.adData = mAdData
    }

    /**
     * 构建模版广告View
     * @param context 上下文
     */
    override fun buildTemplateView(context: Context): View? {
        // A null attribute set means every dynamic property keeps the layout's default.
        return buildTemplateView(context, null)
    }

    /**
     * 构造模版广告View
     * @param context 上下文
     * @param templateAdViewAttributes 动态化属性，当为null时采用默认属性
     * @return null：创建视图失败
     */
    override fun buildTemplateView(context: Context, templateAdViewAttributes: TemplateAdViewAttributes?): View? {
        // Any exception while building views is logged and yields null instead of a half-bound
        // view.
        try {
            resetContext(context)
            // Scene 4 turns on the screen-lock check that is later passed to the strategies and
            // the click util; with null attributes the earlier value is kept.
            templateAdViewAttributes?.let {
                needCheckScreenLock = it.scene == 4
            }

            // The layout is inflated only once; later builds bind data and attributes again onto
            // the same view tree.
            if(templateAdViewRootContainer == null) {
                templateAdViewRootContainer = LayoutInflater.from(context).inflate(R.layout.templatead_iconads_mix, null) as ViewGroup
            }
            val rootContainer = templateAdViewRootContainer ?: return null
            adFrameLayout = rootContainer.findViewById(R.id.ad_container)
            adFrameLayout?.let {
                // The whole container counts as the blank click area, so taps outside the icon,
                // title and CTA still reach the shared listener.
                AdClickBinder.bindClick(it, ActionArea.ACTION_AREA_BLANK, adData, clickListener, null)
            }

            // 图片素材
            val mediaViewImage = rootContainer.findViewById<ImageView>(R.id.ad_media_view)
            val picUrl = adData.getPicUrl()
            // The failure drawable is shown when the picture URL cannot be loaded.
            AdImageUtils.loadImageIntoView(context, picUrl, mediaViewImage, context.getDrawable(R.drawable.ad_bg_media_fail))
            AdLogUtils.d(TAG, "loadImageIntoView url >> " + picUrl)

            // 素材点击
            AdClickBinder.bindClick(mediaViewImage, ActionArea.ACTION_AREA_ICON, adData, clickListener, null)

            // 标题
            val mTitleTv: TextView = rootContainer.findViewById(R.id.icon_ad_title)
            // Default title color set here; a titleTextColor attribute applied later overrides it.
            mTitleTv.setTextColor(ContextCompat.getColor(context, R.color.ad_header_text_color))
            mTitleTv.text = adData.getTitle()
            AdClickBinder.bindClick(mTitleTv, ActionArea.ACTION_AREA_TITLE, adData, clickListener, null)

            // 线性容器
            val mLl: LinearLayout = rootContainer.findViewById(R.id.ad_ll)

            // 角标
            val mIvDownload: View = rootContainer.findViewById(R.id.iv_ad_download)
            var isShowCta: Boolean
            // Per-placement strategy data decides both the CTA and the corner mark; without it the
            // CTA is off and the corner mark keeps its layout visibility.
            val posIdInfoData = AdStrategyDelegate.getPosIdInfoData(adData.getPosId())
            if (posIdInfoData != null) {
                // Any nonzero value enables the button, for example isShowInstallButton 1 gives
                // true and 0 gives false.
                isShowCta = posIdInfoData.isShowInstallButton != 0
                if (posIdInfoData.isShowCornerMark == 0L) {
                    mIvDownload.visibility = View.GONE
                } else {
                    mIvDownload.visibility = View.VISIBLE
                }
            } else {
                isShowCta = false
            }

            // 合规标识
            bindComplianceLogo(rootContainer)
            // The CTA needs both the strategy flag and no prior setCtaHidden call; when skipped,
            // no ActionStrategy, progress callback or lifecycle binding is created.
            if (isShowCta && !ctaHidden) {
                // UI展示控制
                val ctaCardView = rootContainer.findViewById<CardView>(R.id.ad_cta_cardview)
                ctaCardView.visibility = View.VISIBLE

                //按钮相关
                val downloadProgressButton = rootContainer.findViewById<DownloadProgressButton>(R.id.ad_cta_btn)
                // Besides styling the button, this registers the action strategy and progress
                // callback.
                bindCtaButton(context, downloadProgressButton, templateAdViewAttributes)
                templateAdViewAttributes?.let {
                    // The top margin goes on the CTA card's LinearLayout params, and they are set
                    // back on the card so the change is laid out.
                    if (it.buttonMarginTop != Int.MAX_VALUE) {
                        val layoutParams: LinearLayout.LayoutParams =
                                ctaCardView.layoutParams as LinearLayout.LayoutParams
                        layoutParams.topMargin = it.buttonMarginTop
                        ctaCardView.layoutParams = layoutParams
                    }
                }
            }


            //******************动态化属性赋值***************//
            templateAdViewAttributes?.run {

                //背景色
                if (backgroundColor != Int.MAX_VALUE) {
                    // Painted on the root ad container, not on the inner linear layout.
                    adFrameLayout?.setBackgroundColor(backgroundColor)
                }

                //标题相关
                //标题行数
                if (titleTextLines != Int.MAX_VALUE) {
                    mTitleTv.setLines(titleTextLines)
                }
                //标题最小行数
                if (titleTextMinLines != Int.MAX_VALUE) {
                    mTitleTv.setMinLines(titleTextMinLines)
                }
                //标题最大行数
                if (titleTextMaxLines != Int.MAX_VALUE) {
                    mTitleTv.setMaxLines(titleTextMaxLines)
                }
                //标题颜色
                if (titleTextColor != Int.MAX_VALUE) {
                    mTitleTv.setTextColor(titleTextColor)
                }
                //标题字体大小
                if (titleTextSize != Float.MAX_VALUE) {
                    // Size is applied in the unit given by titleTextSizeUnit, such as sp or px.
                    mTitleTv.setTextSize(titleTextSizeUnit, titleTextSize)
                }
                //标题的上边距
                if (titleMarginTop != Int.MAX_VALUE) {
                    val layoutParams: LinearLayout.LayoutParams = mTitleTv.layoutParams as LinearLayout.LayoutParams
                    layoutParams.topMargin = titleMarginTop
                }
                //标题的对齐方式
                if (titleTextGravity != Int.MAX_VALUE) {
                    mTitleTv.gravity = titleTextGravity
                }
                //标题宽高
                if (titleWidth != Int.MAX_VALUE || titleHeight != Int.MAX_VALUE) {
                    val titleLayoutParams = mTitleTv.layoutParams as LinearLayout.LayoutParams
                    if (titleWidth != Int.MAX_VALUE) {
                        titleLayoutParams.width = titleWidth
                    }
                    if (titleHeight != Int.MAX_VALUE) {
                        titleLayoutParams.height = titleHeight
                    }
                    mTitleTv.layoutParams = titleLayoutParams
                }
                //行间距大小
                if (titleLineHeight != Int.MAX_VALUE) {
                    // API 28 and above set the line height directly and drop font padding so it is
                    // exact. Older versions add spacing equal to the target minus the text size,
                    // so a 60px target with 42px text adds 18px per line.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mTitleTv.lineHeight = titleLineHeight
                        mTitleTv.includeFontPadding = false
                    } else {
                        mTitleTv.setLineSpacing(titleLineHeight - mTitleTv.textSize, 1f)
                    }
                }

                //广告视图区域相关
                if (adCardWidth != Int.MAX_VALUE) {
                    // The inner linear layout's params are cast to FrameLayout params, which
                    // requires its parent to be a FrameLayout.
                    val mLLLayoutParams: FrameLayout.LayoutParams =
                            mLl.layoutParams as FrameLayout.LayoutParams
                    mLLLayoutParams.width = adCardWidth
                }
                if (adCardHeight != Int.MAX_VALUE) {
                    val mLLLayoutParams: FrameLayout.LayoutParams =
                            mLl.layoutParams as FrameLayout.LayoutParams
                    mLLLayoutParams.height = adCardHeight
                }
                if (adCardGravity != Int.MAX_VALUE) {
                    mLl.gravity = adCardGravity
                }


                //图标相关
                val mCardImgView = rootContainer.findViewById<CardView>(R.id.icon_ad_card)
                // One value sets both width and height, so the icon card stays square.
                if (iconSize != Int.MAX_VALUE) {
                    val layoutParams = mCardImgView.layoutParams
                    layoutParams.width = iconSize
                    layoutParams.height = iconSize
                    mCardImgView.layoutParams = layoutParams
                }
                if (iconRadius != Int.MAX_VALUE) {
                    // CardView takes its corner radius as a float, so the int attribute is
                    // converted.
                    mCardImgView.radius = iconRadius.toFloat()
                }
            }

        } catch (e: Exception) {
            // Failures in the binding stage are logged under the same tag as the finishing stage.
            AdLogUtils.w(TAG, "buildTemplateView...", e)
            return null
        }

        try {
            // Only above API 29 is automatic force-dark turned off for the root view, so ad colors
            // are not changed by system dark mode.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                templateAdViewRootContainer!!.isForceDarkAllowed = false
            }
            // Opens exposure monitoring with this object as listener; onExpose closes it again
            // once the ad has been seen.
            adFrameLayout?.openViewMonitor(getPosId(), needCheckAdViewCoverInsert(), this)
            return templateAdViewRootContainer
        } catch (e: Exception) {
            AdLogUtils.w(TAG, "buildTemplateView...", e)
            return null
        }
    }

    /**
     * 广告曝光
     */
     override fun onExpose() {
        // Starts as an empty string so the error log still has a value if getPosId itself throws.
        var posId = ""
        try {
            posId = getPosId()
            MixAdEventLogger.reportExposure(this)
            MixReportUtils.recordAdExpEvent(mContext, adData)
            AdFrequencyDelegate.recordAdExpTime(mContext, posId)

            //曝光后释放视图监测对象
            adFrameLayout?.closeViewMonitor()
            // The parent is notified only after every report has been recorded; if any step above
            // throws, this call is skipped.
            onAdExpose()
        }catch ( e: Exception) {
            AdLogUtils.e(TAG, "onExpose err!! ===> posId:$posId ad:$adData", e)
        }
    }

    /**
     * 获取广告请求id
     */
     override fun getAdReqId(): String? {
        return adData.getReqId()
    }

    /**
     * 是否广告有效
     */
     override fun isAdValid(): Boolean {
        return adData.isAdValid()
    }

    /**
     * 重写父类销毁时的操作
     */
    override fun destroy() {
        // Teardown order: stop monitoring and clear views, unhook the lifecycle, drop the progress
        // callback, then the parent's destroy, the close report and finally the ad data. Any
        // exception stops the remaining steps.
        try {
            adFrameLayout?.let {
                //关闭广告与视图监测对象绑定
                it.closeViewMonitor()
                //移除广告View
                it.removeAllViews()
                //将容器高度置为0
                val layoutParams = it.layoutParams
                // A height of 0 collapses the emptied container so it no longer takes space in the
                // host layout.
                layoutParams.height = 0
                adFrameLayout = null
            }
            // Runs before the strategy is dropped, so no resume or pause callback can reach a
            // strategy that has already been cleared.
            unbindActivityLifecycle()
            actionStrategy?.let {
                // Unregisters with the same package and callback instance used in
                // registerActionStrategy.
                it.unregisterProgressCallback(adData.getPkg(), progressCallback)
                actionStrategy = null
                progressCallback = null
            }
            super.destroy()
            AdLogUtils.d(TAG, "destroy..." + adData.getPkg())
            MixReportUtils.reportClose(mContext, adData)
            //全局销毁
            adData.destroy()
        }catch (e: Exception) {
            AdLogUtils.d(TAG, "destroy..." + Arrays.toString(e.stackTrace))
        }
    }

    /**
     * Has no effect on a view that is already built; it applies to the next buildTemplateView
     * call.
     */
    fun setCtaHidden() {
        ctaHidden = true
    }

    /**
     * 视图被遮盖
     */
    override fun isViewCover(isCover: Boolean) {
    }

    override fun getRawAdData(): IAdData {
        return this.adData
    }
    override fun getEcpm(): Long = adData.getEcpm()
    override fun getAdId(): String = adData.getId()
    override fun getPkg(): String = adData.getPkg()
    override fun getAppInfo(): AppInfo = adData.getAppInfo()
    /**
     * Throws if the ad data has no request id.
     */
    override fun getReqId(): String = getAdReqId()!!
    /**
     * Throws if the ad data has no media request id.
     */
    override fun getCustomReqId(): String = getMediaReqId()!!
    override fun getCreative(): Int = adData.getCreative()
    override fun getMediaReqId(): String? = adData.getMediaReqId()
    override fun getTraceId(): String = adData.getTraceId()
    override fun getChainId(): String = adData.getChainId()
    override fun getAdUrl(): String {
        // Brand ads get their URL from AcsAdUtils; all other ads use the click URL from
        // AdClickBinder.
        return if (adData.isBrandAd()) {
            // 品牌广告的逻辑
            AcsAdUtils.getAdUrl(adData)
        } else {
            //原始的地址
            AdClickBinder.getClickUrl(adData)
        }
    }
    /**
     * This ad always reports the ad-server channel, whatever the ad data contains.
     */
    override fun getChannel(): Int = Channel.ADSERVER.value
    override fun getPosId(): String = adData.getPosId()
    override fun getUiType(): Int = adData.getUiType()

    /**
     * Shared listener for every bound area; a view whose tag is not an ActionArea is handled as
     * ACTION_AREA_UNKNOWN.
     */
    private val clickListener: NoDoubleClickListener = object : NoDoubleClickListener() {
        override fun onNoDoubleClick(view: View) {
            try {
                var actionArea: ActionArea = ActionArea.ACTION_AREA_UNKNOWN
                val tag = view.tag
                if (tag != null && tag is ActionArea) {
                    actionArea = tag
                }

                if (AdLogUtils.isAdLogOpen()) {
                    // Click logging with the current strategy only runs when ad logging is turned
                    // on.
                    MixAdEventLogger.reportClick(this@MixTemplateIconAd, actionArea, "actionStrategy:" + actionStrategy)
                }
                if (ActionArea.ACTION_AREA_CTA == actionArea) {
                    // Set before the strategy acts, so a -1 status that comes back can still see
                    // the pending CTA click.
                    pendingNetCheck = true
                    // 处理CTA按钮点击
                    actionStrategy?.onCtaClick(mContext, status, adData)
                } else {
                    // 其他区域直接处理点击
                    MixAdClickActionUtil.onMixAdClick(
                            mContext, actionArea, adData, mMixAdActionTemplateDelegate, needCheckScreenLock
                    )
                }
                // 通知点击
                onAdClick()
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "onViewClickListener...", e)
            }
        }
    }

    /**
     * Strategy choice: TemplateActionStrategy when a template action delegate exists, otherwise
     * ConnectedActionStrategy if the checker calls the ad a connected type, else
     * FallbackActionStrategy. The progress callback is then registered and resumed right away.
     */
    private fun registerActionStrategy(
            context: Context,
            mDownloadButton: DownloadProgressButton?
    ) {
        try {
            // Status goes back to -1 so the first status from the new callback is never filtered
            // out as a duplicate.
            status = -1
            AdLogUtils.d(TAG, "buildTemplateView-->mMixAdActionTemplateDelegate>>$mMixAdActionTemplateDelegate")
            actionStrategy = mMixAdActionTemplateDelegate?.let {
                TemplateActionStrategy(adData, it, needCheckScreenLock)
            } ?: if (ActionTypeChecker.getInstance().isConnectedType(adData)) {
                ConnectedActionStrategy(adData, needCheckScreenLock)
            } else {
                FallbackActionStrategy(adData, needCheckScreenLock)
            }
            // The lambda captures the button, so progress updates reach the CTA button created by
            // this build.
            progressCallback = ProgressCallback { state, id, progress ->
                onDownloadProgress(
                        mDownloadButton, this@MixTemplateIconAd,
                    state, id, progress)
            }
            actionStrategy!!.registerProgressCallback(
                    adData.getPkg(), progressCallback)
            // Resumed right after registering so updates start without waiting for an Activity
            // resume.
            actionStrategy!!.resumeProgressCallback(
                    adData.getPkg(), progressCallback)

            // 绑定Activity生命周期
            if (context is Activity) {
                bindActivityLifecycle(context)
            } else {
                AdLogUtils.w(TAG, "context is not activity, can not register oaps!")
            }
        } catch (e: Exception) {
            AdLogUtils.w(TAG, "buildTemplateView:", e)
        }
    }

    /**
     * Mirrors bindActivityLifecycle and is limited to API 29 and above, since both use
     * Activity-level lifecycle callbacks.
     */
    private fun unbindActivityLifecycle() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val ref: Reference<Activity>? = activityRef
            var activity: Activity? = null
            if (ref != null) {
                activity = ref.get()
                // The reference is cleared and set to null before unregistering; the strong local
                // variable keeps the Activity for the call below.
                activityRef!!.clear()
                activityRef = null
            }
            activity?.unregisterActivityLifecycleCallbacks(lifecycleCallbacks)
            AdLogUtils.d(TAG, "unBindActivityLifecycle...activity=$activity")
        }
    }

    private fun bindActivityLifecycle(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Unbinding first means a rebuild moves the callbacks to the new Activity and never
            // registers the same object twice.
            unbindActivityLifecycle()
            activityRef = WeakReference(activity)
            activity.registerActivityLifecycleCallbacks(lifecycleCallbacks)
            AdLogUtils.d(TAG, "bindActivityLifecycle...activity=$activity")
        }
    }

    /**
     * Only the resumed and paused callbacks do any work: they resume and pause progress updates
     * while the Activity is in the foreground and stop them when it is in the background. The
     * other callbacks only write log lines.
     */
    private val lifecycleCallbacks: Application.ActivityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            AdLogUtils.d(
                TAG,
                "onActivityCreated..."
            )
        }

        override fun onActivityStarted(activity: Activity) {
            AdLogUtils.d(
                TAG,
                "onActivityStarted..."
            )
        }

        override fun onActivityResumed(activity: Activity) {
            AdLogUtils.d(
                TAG,
                "onActivityResumed..."
            )
            try {
                // A null strategy makes the !! throw; the exception is caught and logged.
                actionStrategy!!.resumeProgressCallback(adData.getPkg(),
                        progressCallback)
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "onActivityResumed:", e)
            }
        }

        override fun onActivityPaused(activity: Activity) {
            AdLogUtils.d(
                TAG,
                "onActivityPaused..."
            )
            try {
                // Same null handling as in the resume callback.
                actionStrategy!!.pauseProgressCallback(adData.getPkg(),
                        progressCallback)
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "onActivityPaused:", e)
            }
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            AdLogUtils.d(
                TAG,
                "onActivitySaveInstanceState..."
            )
        }

        override fun onActivityStopped(activity: Activity) {
            AdLogUtils.d(
                TAG,
                "onActivityStopped..."
            )
        }

        override fun onActivityDestroyed(activity: Activity) {
            AdLogUtils.d(
                TAG,
                "onActivityDestroyed..."
            )
        }
    }

    /**
     * The logo is set only when the ad has compliance info; otherwise the text view keeps its
     * layout state. The helper gets type 2 and the only-show-in-Russia flag.
     */
    private fun bindComplianceLogo(rootContainer: ViewGroup) {
        val logoView: TextView = rootContainer.findViewById(R.id.ad_logo_text)
        val complianceInfo = adData.getComplianceInfo()

        complianceInfo?.run {
            val params = ADLogoParams.Builder()
                    .setChannel(this@MixTemplateIconAd.getChannel())
                    .setOnlyShowInRussia(true)
                    .setType(2)
                    .setErId(erid)
                    .setUrl(advertiserInfoUrl)
                    .build()

            ADLogoTvHelper.setAdLogoTvInfo(logoView, params)
        }
    }

    /**
     * Repeated statuses are dropped unless they are 0, -1, 8 or 2. For example, 4 after 4 is
     * ignored, while 0 after 0 passes so progress keeps moving. A dropped status returns early and
     * stores neither status nor progress.
     */
    private fun onDownloadProgress(mDownloadButton: DownloadProgressButton?, templateAd: MixTemplateIconAd ,status: Int, id: Int, progress: Float) {
        AdLogUtils.d(TAG, "onProgressCallback...status>>$status, percent>>$progress")

        mDownloadButton?.apply {
            // Read before the update below and passed on, because the posted task runs after
            // status has already been overwritten.
            val oldStatus = templateAd.status
            if (oldStatus == status && status != 0
                    && status != -1 && status != 8 &&
                    status != 2
            ) {
                AdLogUtils.d(TAG, "has sam status>>$oldStatus")
                return
            }
            // Posting runs the UI changes on the button's thread after this method returns.
            mDownloadButton.post { dispatchProgressState(status, mDownloadButton, progress, templateAd, id, oldStatus) }
        }
        // Stored even when there is no button, so the next comparison and any later
        // configureCtaButton still see the latest state.
        templateAd.status = status
        templateAd.progress = progress
    }

    /**
     * Sets the button's text, state and progress for each status and sends the matching report;
     * oldStatus separates a first move into a status from a repeat.
     */
    private fun dispatchProgressState(
        status: Int,
        mDownloadButton: DownloadProgressButton,
        progress: Float,
        templateAd: MixTemplateIconAd,
        id: Int,
        oldStatus: Int
    ){
        // 状态1不做任何处理
        if (status == 1) {
            return
        }
        try {
            when (status) {
                -1 -> {
                    // Resets to the default text and state 0. If a CTA click is pending on a
                    // connected strategy and the network is down, the click is redone through
                    // MixAdClickActionUtil with no delegate, and the method returns.
                    templateAd.downloadReported = false
                    mDownloadButton.setCurrentText(templateAd.adData.getBtnText())
                    mDownloadButton.setState(0)
                    if (templateAd.pendingNetCheck &&
                            templateAd.actionStrategy is ConnectedActionStrategy &&
                            !ConnMgrTool.isNetAvailable(templateAd.mContext)) {
                        templateAd.pendingNetCheck = false
                        MixAdClickActionUtil.onMixAdClick(
                            templateAd.mContext, ActionArea.ACTION_AREA_CTA, templateAd.adData, null, templateAd.needCheckScreenLock
                        )
                        return
                    }
                    templateAd.pendingNetCheck = false
                }

                0 -> {
                    // Empty text while downloading, so the progress bar is shown without a label.
                    mDownloadButton.setProgressText("", progress)
                    mDownloadButton.setProgress(progress)
                    // Button state 1 marks an active download; the first 0 of each run sends one
                    // download report.
                    mDownloadButton.setState(1)
                    templateAd.pendingNetCheck = false
                    // 仅在首次进入下载中状态时上报
                    if (!templateAd.downloadReported) {
                        templateAd.downloadReported = true
                        MixReportUtils.reportDownload(templateAd.mContext, templateAd.adData)
                    }
                }

                2 -> {
                    // Resume text with button state 2.
                    mDownloadButton.setCurrentResume()
                    mDownloadButton.setState(2)
                    mDownloadButton.setProgress(progress)
                    templateAd.pendingNetCheck = false
                }

                4 -> {
                    // The download-success result is reported only on moving into status 4, and
                    // the install report below follows it.
                    if (oldStatus != 4) {
                        MixReportUtils.reportDownloadResult(templateAd.mContext, "1", id, templateAd.adData)
                    }
                    mDownloadButton.setCurrentInstalling()
                    mDownloadButton.setProgress(progress)
                    mDownloadButton.setState(3)
                    MixReportUtils.reportInstall(templateAd.mContext, templateAd.adData)
                    templateAd.pendingNetCheck = false
                }

                5 -> {
                    // Open text with state 3; the install result is reported as success with code
                    // 0.
                    mDownloadButton.setCurrentTextOpen()
                    mDownloadButton.setProgress(progress)
                    mDownloadButton.setState(3)
                    MixReportUtils.reportInstallRes(templateAd.mContext, "1", 0, templateAd.adData)
                    templateAd.pendingNetCheck = false
                }

                3 -> {
                    // Status 3 keeps the finished state 3 and reports a successful download result
                    // with the callback id.
                    mDownloadButton.setProgress(progress)
                    mDownloadButton.setState(3)
                    MixReportUtils.reportDownloadResult(templateAd.mContext, "1", id, templateAd.adData)
                    templateAd.pendingNetCheck = false
                }

                8 -> {
                    // For failure status 8, the report depends on the previous status: after 4 it is
                    // an install failure, otherwise a download failure unless the previous status is
                    // already 8.
                    if (oldStatus == 4) {
                        MixReportUtils.reportInstallRes(templateAd.mContext, "0", id, templateAd.adData)
                    } else if (oldStatus != 8) {
                        MixReportUtils.reportDownloadResult(templateAd.mContext, "0", id, templateAd.adData)
                    }
                    // The button is then shown like status 2, with resume text, state 2 and the
                    // last progress.
                    mDownloadButton.setCurrentResume()
                    mDownloadButton.setState(2)
                    mDownloadButton.setProgress(progress)
                    templateAd.pendingNetCheck = false
                }

                else -> {
                    // Any other status only clears the pending CTA network check.
                    templateAd.pendingNetCheck = false
                }
            }
        } catch (e: Throwable) {
            AdLogUtils.e(TAG, e)
        }
    }

    /**
     * Size and color attributes are applied right away, while click binding, text and state are
     * posted to run later on the button's thread. The strategy is registered even when the button
     * is null.
     */
    private fun bindCtaButton(context: Context, downloadProgressButton: DownloadProgressButton?, templateAdViewAttributes: TemplateAdViewAttributes?) {
        downloadProgressButton?.let { button ->
            button.post {
                configureCtaButton(button, this, templateAdViewAttributes)
            }

            templateAdViewAttributes?.let { attrs ->
                val cardView = button.parent as? CardView

                // 处理按钮尺寸
                attrs.buttonWidth.takeIf { it != Int.MAX_VALUE }?.let { width ->
                    button.layoutParams = (button.layoutParams as FrameLayout.LayoutParams).apply {
                        // The button's params are cast to FrameLayout params, which matches its
                        // parent being a CardView.
                        this.width = width
                    }
                }

                attrs.buttonHeight.takeIf { it != Int.MAX_VALUE }?.let { height ->
                    button.layoutParams = (button.layoutParams as FrameLayout.LayoutParams).apply {
                        this.height = height
                    }
                }

                // 处理按钮文字
                attrs.buttonTextSize.takeIf { it != Float.MAX_VALUE }?.let { size ->
                    button.setTextSize(attrs.buttonTextSizeUnit, size)
                }

                // 处理卡片尺寸
                attrs.buttonCardViewWidth.takeIf { it != Int.MAX_VALUE }?.let { width ->
                    if (cardView != null) {
                        // The CTA card sits in a LinearLayout, so its params are cast to that
                        // type; without a CardView parent the size is skipped.
                        cardView.layoutParams = (cardView.layoutParams as LinearLayout.LayoutParams).apply {
                            this.width = width
                        }
                    }
                }

                attrs.buttonCardViewHeight.takeIf { it != Int.MAX_VALUE }?.let { height ->
                    if (cardView != null) {
                        cardView.layoutParams = (cardView.layoutParams as LinearLayout.LayoutParams).apply {
                            this.height = height
                        }
                    }
                }

                // 处理按钮圆角
                attrs.buttonRadius.takeIf { it != Int.MAX_VALUE }?.let { radius ->
                    button.setButtonRadius(radius.toFloat())
                    // The same radius goes to the button's drawing and to the card's clipping, so
                    // their corners match.
                    button.invalidate()
                    cardView?.radius = radius.toFloat()
                }

                // 处理按钮背景色
                attrs.buttonBackgroundColorNormal.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setBackgroundColorNormal(color)
                }

                // Finish color, used when the button is in the finished state.
                attrs.buttonBackgroundColorFinish.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setBackgroundColorFinish(color)
                }

                // Color of the progress track.
                attrs.buttonBackgroundColor.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setProgressBackgroundColor(color)
                }

                // Second color of the progress track.
                attrs.buttonBackgroundSecondColor.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setProgressBackgroundSecondColor(color)
                }

                // 处理文字颜色
                attrs.buttonTextColorNormal.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setTextColorNormal(color)
                }

                // Text color used in the finished state.
                attrs.buttonTextColorFinish.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setTextColorFinish(color)
                }

                // Text color over the part the progress fill has not covered.
                attrs.buttonTextColor.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setTextNotCoverColor(color)
                }

                // Text color over the part covered by the progress fill.
                attrs.buttonTextCoverColor.takeIf { it != Int.MAX_VALUE }?.let { color ->
                    button.setTextCoverColor(color)
                }
            }
        }

        // Runs before the posted configureCtaButton, so that method sees the reset -1 status or
        // any status a callback has stored since.
        registerActionStrategy(context, downloadProgressButton)
    }

    /**
     * Binds the CTA click and sets the button's text and state from the stored status and
     * progress; when a view is rebuilt, this brings back the last paused state.
     */
    private fun configureCtaButton(button: DownloadProgressButton,
                                   templateAd: MixTemplateIconAd,
                                   attributes: TemplateAdViewAttributes?) {
        try {
            // The button is set to its non-normal mode before text or state are applied.
            button.setIsNormal(false)
            AdLogUtils.d(TAG, "setCallToActionView..." + templateAd.adData.getBtnText() + ", mStatus=" + templateAd.status)

            // 绑定点击事件，并标记为CTA区域
            AdClickBinder.bindClick(
                button,
                ActionArea.ACTION_AREA_CTA,
                templateAd.adData,
                templateAd.clickListener,
                null
            )

            // 设置按钮文本/状态
            when {
                // Only a stored status of 2 shows the resume text. Every other status, including
                // -1, shows the ad's button text in state 0 until later callbacks update it.
                templateAd.status == 2 -> {
                    button.setCurrentResume()
                    button.setState(2)
                }
                else -> {
                    button.setCurrentText(templateAd.adData.getBtnText())
                    button.setState(0)
                }
            }

            // 处理属性
            attributes?.let {
                // The icon text size uses the same unit as the button text size.
                it.buttonTextSizeUnit.let { unit ->
                    it.buttonIconTextSize.takeIf { size -> size != Float.MAX_VALUE }
                        ?.let { size -> button.setIconTextSize(unit, size) }
                }
            }

            // Restores the last stored progress, which is 0 for a button with no download yet.
            button.setProgress(templateAd.progress)

        } catch (e: Throwable) {
            AdLogUtils.e(TAG, e)
        }
    }

    companion object {
        private const val TAG = "MixTemplateIconAd"
    }
}
