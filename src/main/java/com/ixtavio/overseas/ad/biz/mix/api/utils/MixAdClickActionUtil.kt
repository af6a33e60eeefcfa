/*
 * Turns an ad click into an app launch, app-store jump, deeplink or web page, and reports how it
 * ended. onMixAdClick sends the click to dispatchClick, which picks a route from the entity's
 * typeCode. onMixStandardAdClick takes the URLs from the caller and tries them in a fixed order.
 * Each route steps down a chain of fallbacks (deeplink, then download link, then target URL, then
 * browser). Most steps pass their result to a callback, and the end of a chain reports through
 * reportClickEvent, plus reportDownload when a store jump succeeds. Whenever an
 * IMixAdActionTemplateDelegate is given, it opens URLs in place of direct Intents. Launches that
 * need the screen pass through unlockAndAction first.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.ad.overseas.base.cmn.syssvc.PkgMgrTool
import com.ixtavio.ad.overseas.base.utils.CmnUtils
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.ad.overseas.base.utils.InstallPkgUtil
import com.ixtavio.ad.overseas.base.utils.MonitorTrackEvent
import com.ixtavio.overseas.ad.api.EventEnums.ClickResultType
import com.ixtavio.overseas.ad.api.EventEnums.EventType
import com.ixtavio.overseas.ad.api.EventEnums.JumpResult
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.IDownloadResultCallback
import com.ixtavio.overseas.ad.api.delegate.AdUrlType
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate
import com.ixtavio.overseas.ad.api.pro.response.ResponseErr
import com.ixtavio.overseas.ad.api.utils.ActionUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.api.utils.EventReportUtils
import com.ixtavio.overseas.ad.api.utils.MixReportUtils
import com.ixtavio.overseas.ad.api.utils.ScreenLockUtil
import com.ixtavio.overseas.ad.biz.mix.interapi.entity.AdTitleAndPkg
import com.ixtavio.overseas.ad.biz.mix.interapi.utils.AdClickBinder
import com.ixtavio.overseas.ad.biz.mix.interapi.utils.InnerWebViewOpenHelper
import kotlin.jvm.JvmStatic

object MixAdClickActionUtil {

    /**
     * Log tag shared by every log call in this object, so one filter shows the whole click flow.
     */
    const val TAG = "OVERSEAS_AD:AD_CLICK:MixClickActionUtil"


    @JvmStatic
    fun onMixAdClick(
        context: Context?,
        actionArea: ActionArea?,
        adData: IAdEntity?,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?,
        isLockScreenApp: Boolean?
    ) {
        // The non-null assertions below throw NullPointerException for a null context, actionArea
        // or adData. That exception, and any other thrown on this call stack inside dispatchClick,
        // lands in the catch. There it is logged and reported instead of reaching the caller. A
        // null isLockScreenApp is treated as false, so no unlock is attempted.
        try {
            dispatchClick(
                context!!,
                actionArea!!,
                adData!!,
                mixAdActionTemplateDelegate,
                isLockScreenApp ?: false
            )
        } catch (e: Exception) {
            // Built with safe calls because adData or context may be the null that caused the
            // exception.
            val logMsg = "onAdClick ====> " +
                    "\n            posId:" + adData?.posId +
                    "\n            isLockScreenApp:" + isLockScreenApp +
                    "\n            ad =" + AdTitleAndPkg(adData?.title,  adData?.pkg) +
                    "\n            context:" + context +
                    "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                    "\n            "
            AdLogUtils.w(TAG, logMsg, e)
            // Reported with a null context and an empty string, tagged as coming from the mix
            // click path, so such failures can be told apart in exception reports.
            EventReportUtils.reportException(null, "", ResponseErr.ExpFrom.FROM_MIX_CLICK_EXCEPTION, e)
        }
    }

    @JvmStatic
    @Deprecated("", ReplaceWith("onMixStandardAdClick"))
    fun onMixAdClickForRawAd(
        context: Context,
        actionArea: ActionArea,
        adData: IAdEntity,
        isLockScreenApp: Boolean,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?
    ) {
        // Forwards the entity's own dplUrl, edlUrl and targetUrl with no extra map, so a raw ad
        // follows the same chain as a standard click.
        onMixStandardAdClick(context,  actionArea, adData, isLockScreenApp, adData.dplUrl, adData.edlUrl, adData.targetUrl, null, mixAdActionTemplateDelegate)
    }
    /**
     *   标准点击行为
     */
   @JvmStatic
    fun onMixStandardAdClick(
        context: Context, actionArea: ActionArea,
        adData: IAdEntity,
        isLockScreenApp: Boolean,
        dplUrl: String? = null,
        edlUrl: String?  = null,
        targetUrl: String? = null,
        extMap: Map<String,String>? = null,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate? = null
    ) {
        // Only for logging. The URLs here are the ones the caller passed, which may differ from
        // those stored on adData.
        val logMsg = "onMixStandardAdClick ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            onClickArea:" + actionArea.value +
                "\n            dplUrl:" + dplUrl +
                "\n            edlUrl:" + edlUrl +
                "\n            targetUrl:" + targetUrl +
                "\n            extMap:$extMap"+
                "\n            clickDelegate:$mixAdActionTemplateDelegate"+
                "\n            "
        // With a delegate the order is deeplink, then edlUrl if it is non-empty, then targetUrl.
        // Each step starts only inside the previous step's callback. A failed deeplink sends no
        // report of its own on this path. Only the last step's outcome is reported, through
        // onDeepLinkDelegateResult or openTargetUrl. Without a delegate, openByPrimaryUrl runs the
        // same order with direct Intents.
        if (null != mixAdActionTemplateDelegate) {
            AdLogUtils.d(TAG, "$logMsg \n OPEN DEEP_LINK URL BY DELEGATE =====>START")
            // dplUrl is passed as given, possibly null. How a null URL is handled is up to the
            // delegate, and the callback's flag decides the next step.
            mixAdActionTemplateDelegate.executeBrowserWeb(dplUrl, AdUrlType.URL_DEEPLINK) {
                    urlType, isSuccess ->
                if(isSuccess) {
                    // dlType "0" is passed explicitly, and extMap is passed positionally as
                    // extendParams.
                    reportClickEvent(actionArea.value.toString(),
                        EventType.EVENT_TYPE_DEEPLINK,
                        JumpResult.JUMP_SUCCESS,
                        ClickResultType.DEEP_LINK,
                        adData,dlType = "0", extMap
                    )
                } else {
                    if(!TextUtils.isEmpty(edlUrl)) {
                        AdLogUtils.d(TAG, "$logMsg \n open deeplink fail!\n OPEN EDL URL BY DELEGATE =====>START")

                        // A successful edlUrl open counts as a download jump, not a deeplink.
                        // onDeepLinkDelegateResult reports it with the APP_DOWNLOAD event type.
                        mixAdActionTemplateDelegate.executeBrowserWeb(edlUrl, AdUrlType.URL_EDLURL) {
                                urlType, isSuccess ->
                            onDeepLinkDelegateResult(actionArea, adData,
                                extMap, context, isLockScreenApp, targetUrl, mixAdActionTemplateDelegate, urlType,
                                isSuccess
                            )
                        }
                    }
                    else {
                        AdLogUtils.d(TAG, "$logMsg \n open deeplink fail and edlUrl is empty!\n OPEN TARGET URL BY DELEGATE =====>START")
                        // A null targetUrl becomes an empty string. With the delegate present,
                        // that empty URL is handed to the delegate rather than checked here.
                        openTargetUrl(context, isLockScreenApp, actionArea.value.toString(),
                            targetUrl ?: "",
                            adData, extMap,mixAdActionTemplateDelegate)

                    }

                }
            }
        }
        else {
            openByPrimaryUrl(context, isLockScreenApp, actionArea, adData, dplUrl, edlUrl, targetUrl, extMap)

        }
    }

    private fun openByPrimaryUrl(
        context: Context,
        isLockScreenApp: Boolean,
        actionArea: ActionArea,
        adData: IAdEntity,
        dplUrl: String?,
        edlUrl: String?,
        targetUrl: String?,
        extMap: Map<String, String>?
    ) {

        // A null dplUrl becomes an empty string and is still tried as an ACTION_VIEW Intent. The
        // callback's flag picks the fallback. Example: deeplink fails and edlUrl is null. A
        // JUMP_ERR_APP deeplink event is reported, then targetUrl opens in the browser, which
        // reports its own target-link event. So this case produces two events.
        openAppByDeepLink(context, isLockScreenApp, dplUrl ?: "", actionArea.value.toString(), adData,extMap
        ) { isSuccess ->
            if (isSuccess) {
                reportClickEvent(actionArea.value.toString(), EventType.EVENT_TYPE_DEEPLINK, JumpResult.JUMP_SUCCESS, ClickResultType.DEEP_LINK, adData,extendParams = extMap)
            } else {
                if (edlUrl.isNullOrEmpty()) {
                    reportClickEvent(actionArea.value.toString(), EventType.EVENT_TYPE_DEEPLINK, JumpResult.JUMP_ERR_APP, ClickResultType.DEEP_LINK, adData, extendParams = extMap)
                    openTargetUrl(context, isLockScreenApp, actionArea.value.toString(), targetUrl ?: "", adData,  extMap, null)
                } else {
                    // The edlUrl is opened exactly like a deeplink, through an ACTION_VIEW Intent.
                    // Success is reported as an app download with the DOWNLOADER result type.
                    // Failure goes to targetUrl with no deeplink-failure event first.
                    openAppByDeepLink(context, isLockScreenApp, edlUrl, actionArea.value.toString(), adData,extMap
                    ) { result ->
                        if (result) {
                            reportClickEvent(actionArea.value.toString(), EventType.EVENT_TYPE_APP_DOWNLOAD, JumpResult.JUMP_SUCCESS, ClickResultType.DOWNLOADER, adData,extendParams = extMap)
                        } else {
                            openTargetUrl(context, isLockScreenApp, actionArea.value.toString(), targetUrl ?: "", adData,  extMap, null)
                        }
                    }
                }
            }
        }
    }

    private fun dispatchClick(
        context: Context, actionArea: ActionArea,
        adData: IAdEntity,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?,
        isLockScreenApp: Boolean
    ) {
        // Null fields become empty strings, so every later check only needs to test for empty. A
        // null typeCode therefore takes whichever branch matches an empty string, normally the
        // unknown branch.
        val typeCode = adData.typeCode ?: ""
        val pkg = adData.pkg ?: ""
        val dplUrl = adData.dplUrl ?: ""
        val targetUrl = adData.targetUrl ?: ""
        val oneLinkUrl = adData.onelinkUrl ?: ""
        val area = actionArea.value.toString()
        val logMsg = "onAdClick ====> " +
                "\n            posId:" + adData.posId +
                "\n            isLockScreenApp:" + isLockScreenApp +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            storeType:" + adData.storeType + "  << [0:NONE / 1:OPPO /2:GP]" +
                "\n            typeCode:" + typeCode + " " + TypeCode.fromValue(typeCode) +
                "\n            onClickArea:" + area + " " + actionArea +
                "\n            dplUrl:" + dplUrl +
                "\n            targetUrl:" + targetUrl +
                "\n            oneLinkUrl:" + oneLinkUrl +
                "\n            context:" + context +
                "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                "\n            "
        AdLogUtils.d(TAG, logMsg)
        // Routes by typeCode. For APP, the choice depends on whether the package is installed. For
        // TARGET_URL and DEEPLINK, a non-empty dplUrl is preferred over targetUrl. For ONE_LINK,
        // the oneLinkUrl is required. Any other value is reported as unknown and nothing is
        // opened.
        when (typeCode) {
            TypeCode.APP.value -> {
                if (InstallPkgUtil.hasPkgInstalled(pkg)) {
                    openApp(context, isLockScreenApp, area, adData, mixAdActionTemplateDelegate)
                } else {
                    downloadApp(context, isLockScreenApp, area, adData, mixAdActionTemplateDelegate)
                }
            }
            TypeCode.TARGET_URL.value, TypeCode.DEEPLINK.value -> {
                if (!TextUtils.isEmpty(dplUrl)) {
                    openDeeplinkUrl(
                        context,
                        isLockScreenApp,
                        area,
                        dplUrl,
                        adData,
                        mixAdActionTemplateDelegate
                    )
                } else {
                    // The TARGET_URL/DEEPLINK route reaches here only when dplUrl is empty. No
                    // extMap is available on this path, so null is passed.
                    openTargetUrl(
                        context,
                        isLockScreenApp,
                        area,
                        targetUrl,
                        adData,
                        null,
                        mixAdActionTemplateDelegate
                    )
                }
            }
            TypeCode.ONE_LINK.value -> {
                // An empty oneLinkUrl opens nothing. It only sends a one-link error event and a
                // warning.
                if (TextUtils.isEmpty(oneLinkUrl)) {
                    reportClickEvent(
                        area,
                        EventType.EVENT_TYPE_ONE_LINK,
                        JumpResult.JUMP_ERR_ONE_LINK,
                        ClickResultType.ONE_LINK,
                        adData
                    )
                    AdLogUtils.w(TAG, "$logMsg  open oneLink fail!!! ")
                } else {
                    if (null != mixAdActionTemplateDelegate) {
                        AdLogUtils.d(
                            TAG,
                            "$logMsg \n OPEN ONE_LINK URL BY DELEGATE =====>"
                        )
                        mixAdActionTemplateDelegate.executeBrowserWeb(
                            oneLinkUrl,
                            AdUrlType.URL_ONELINK
                        ) { urlType, isSuccess ->
                            onOneLinkDelegateResult(area, adData, urlType, isSuccess)
                        }
                    } else {
                        // jumpResult is captured by the lambdas below. It stays JUMP_SUCCESS when
                        // the inner WebView opens. It is overwritten with the browser's result
                        // only on the fallback path, so each outcome reports exactly one one-link
                        // event.
                        var jumpResult = JumpResult.JUMP_SUCCESS
                        InnerWebViewOpenHelper.openInnerWebView(context, oneLinkUrl) { isSuccess ->
                            if (isSuccess) {
                                reportClickEvent(area, EventType.EVENT_TYPE_ONE_LINK, jumpResult, ClickResultType.ONE_LINK, adData)
                            } else {
                                // 内部 WebView 打开失败，改用系统浏览器
                                useSystemBrowser(context, oneLinkUrl, adData) { result ->
                                    jumpResult = result
                                    reportClickEvent(area, EventType.EVENT_TYPE_ONE_LINK, jumpResult, ClickResultType.ONE_LINK, adData)
                                }
                            }
                        }
                    }
                }
            }
            else -> {
                reportClickEvent(
                    area,
                    EventType.EVENT_TYPE_UN_KNOW,
                    JumpResult.JUMP_ERR_UN_KNOW,
                    ClickResultType.OTHER,
                    adData
                )
                // The warning is deferred through delayAsyncLog. The unknown-type event above has
                // already been sent by then.
                AdLogUtils.delayAsyncLog {
                    AdLogUtils.w(
                        TAG,
                        "onAdClick," +
                                "\nwrong adItemData's typeCode ,typeCode:" + adData.typeCode +
                                "\nad:" + AdTitleAndPkg(adData.title, adData.pkg) +
                                "\narea:" + area +
                                "\nmixAdActionTemplateDelegate:$mixAdActionTemplateDelegate"
                    )
                }
            }
        }
    }


    private fun onOneLinkDelegateResult(
        area: String,
        adData: IAdEntity,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        // Maps the delegate's flag straight to the result. Success gives JUMP_SUCCESS and failure
        // gives JUMP_ERR_ONE_LINK, always with the ONE_LINK event and result types.
        reportClickEvent(
            area,
            EventType.EVENT_TYPE_ONE_LINK,
            if (isSuccess)
                JumpResult.JUMP_SUCCESS
            else
                JumpResult.JUMP_ERR_ONE_LINK,
            ClickResultType.ONE_LINK,
            adData
        )
    }

    private fun openDeeplinkUrl(
        context: Context,
        isLockScreenApp: Boolean,
        area: String,
        deeplinkUrl: String,
        adData: IAdEntity,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?
    ) {
        val logMsg = "openDeeplinkUrl ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            deeplinkUrl:" + adData.dplUrl +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                "\n            "
        // With a delegate, the result goes to onDeepLinkFallbackResult, whose fallback keeps using
        // the delegate. Without one, a failed direct deeplink falls back to the entity's targetUrl
        // with no delegate. Either way a failed deeplink is not reported separately; only the
        // target URL outcome is.
        if (null != mixAdActionTemplateDelegate) {
            AdLogUtils.d(TAG, "$logMsg \n OPEN DEEPLINK URL BY DELEGATE =====>")
            mixAdActionTemplateDelegate.executeBrowserWeb(
                deeplinkUrl,
                AdUrlType.URL_DEEPLINK
            ) { urlType, isSuccess ->
                onDeepLinkFallbackResult(
                    area,
                    adData,
                    context,
                    isLockScreenApp,
                    mixAdActionTemplateDelegate,
                    logMsg,
                    urlType,
                    isSuccess
                )
            }
        } else {
            // 没有配置 Delegate，直接通过 deeplink 打开
            openAppByDeepLink(
                context,
                isLockScreenApp,
                deeplinkUrl,
                area,
                adData
            ) { isSuccess ->
                if (isSuccess) {
                    // Reported without extMap, because dispatchClick has no extra parameters to
                    // pass.
                    reportClickEvent(area, EventType.EVENT_TYPE_DEEPLINK, JumpResult.JUMP_SUCCESS, ClickResultType.DEEP_LINK, adData)
                } else {
                    openTargetUrl(context, isLockScreenApp, area, adData.targetUrl ?: "", adData, null, null)
                }
            }
        }
    }


    // deeplink 由 Delegate 打开后的结果处理
    private fun onDeepLinkFallbackResult(
        area: String,
        adData: IAdEntity,
        context: Context,
        isLockScreenApp: Boolean,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?,
        logMsg: String,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        // On failure, the entity's own targetUrl (empty if null) goes back through openTargetUrl
        // with the same delegate. The final event is then a target-link event, not a deeplink
        // event.
        if (isSuccess) {
            reportClickEvent(
                area,
                EventType.EVENT_TYPE_DEEPLINK,
                JumpResult.JUMP_SUCCESS,
                ClickResultType.DEEP_LINK,
                adData
            )
        } else {
            openTargetUrl(
                context,
                isLockScreenApp,
                area,
                adData.targetUrl ?: "",
                adData,
                null,
                mixAdActionTemplateDelegate = mixAdActionTemplateDelegate
            )
        }
        // Logged after the report or fallback has been started. On the failure path, this line can
        // appear before the target URL result.
        AdLogUtils.d(
            TAG,
            "$logMsg \n OPEN DEEPLINK URL BY DELEGATE =====>  END>>> isSuccess:$isSuccess"
        )
    }


    /**
     * eventId is the click area string used by every caller, and unlock is the lock-screen-app
     * flag. With a delegate, the URL goes to it as URL_NORMAL and onTargetUrlDelegateResult
     * reports it. Without one, openUrlByDefaultBrowser produces a JumpResult, which is reported as
     * a target-link event with the WEB_URL result type.
     */
    internal fun openTargetUrl(
        context: Context,
        unlock: Boolean,
        eventId: String,
        targetUrl: String,
        entity: IAdEntity,
        extendParams: Map<String, String>?,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?
    ) {
        val logMsg = "openTargetUrl ====> " +
                "\n            posId:" + entity.posId +
                "\n            ad =" + AdTitleAndPkg(entity.title, entity.pkg) +
                "\n            typeCode:" + entity.typeCode +
                "\n            targetUrl:" + targetUrl +
                "\n            onClickArea:" + eventId +
                "\n            context:" + context +
                "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                "\n            "
        AdLogUtils.d(TAG, logMsg)
        if (null != mixAdActionTemplateDelegate) {
            mixAdActionTemplateDelegate.executeBrowserWeb(targetUrl, AdUrlType.URL_NORMAL) {
                    urlType, isSuccess ->
                onTargetUrlDelegateResult(eventId, entity,extendParams, logMsg, urlType, isSuccess)
            }
        } else {
            openUrlByDefaultBrowser(context, unlock, eventId, entity, targetUrl, extendParams
            ) { jumpResult ->
                reportClickEvent(eventId, EventType.EVENT_TYPE_TARGET_LINK, jumpResult, ClickResultType.WEB_URL, entity, extendParams = extendParams)
            }
        }
    }

    // 目标 URL，打开 H5 后，返回结果的处理
    private fun onTargetUrlDelegateResult(
        area: String,
        adData: IAdEntity,
        extMap: Map<String, String>?,
        logMsg: String,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        // Success gives JUMP_SUCCESS and failure gives JUMP_ERR_TARGET_URL. extMap is carried
        // through so the extra parameters from onMixStandardAdClick reach the final report.
        reportClickEvent(
            area,
            EventType.EVENT_TYPE_TARGET_LINK,
            if (isSuccess)
                JumpResult.JUMP_SUCCESS
            else
                JumpResult.JUMP_ERR_TARGET_URL,
            ClickResultType.WEB_URL,
            adData,
            extendParams = extMap
        )

        AdLogUtils.d(
            TAG,
            "$logMsg \n OPEN TARGET URL URL BY DELEGATE =====>  END>>> isSuccess:$isSuccess"
        )
    }

    private fun onDeepLinkDelegateResult(
        actionArea:ActionArea,
        adData: IAdEntity,
        extMap: Map<String, String>?,
        context: Context,
        isLockScreenApp: Boolean,
        targetUrl: String?,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {

        // This runs after the edlUrl step, so success counts as a download jump with dlType "0".
        // Failure moves to targetUrl through the same delegate, keeping extMap.
        if (isSuccess) {
            reportClickEvent(actionArea.value.toString(),
                EventType.EVENT_TYPE_APP_DOWNLOAD,
                JumpResult.JUMP_SUCCESS,
                ClickResultType.DOWNLOADER,
                adData,
                dlType = "0",
                extMap
            )
        } else {
            openTargetUrl(context, isLockScreenApp, actionArea.value.toString(),
                targetUrl ?: "",
                adData, extMap, mixAdActionTemplateDelegate)
        }
    }

    // 打开已安装应用
    private fun openApp(
        context: Context,
        isLockScreenApp: Boolean,
        area: String,
        adData: IAdEntity,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?
    ) {
        val dplUrl = adData.dplUrl ?: ""
        val logMsg = "openApp ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            dplUrl:" + dplUrl +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                "\n            "
        AdLogUtils.d(TAG, logMsg)
        // An empty dplUrl skips straight to a launch by package name. A failed deeplink, by
        // delegate or by direct Intent, also ends in openAppByPkgName. That method reports the
        // final event, so the deeplink failure itself is not reported.
        if (TextUtils.isEmpty(dplUrl)) {
            // 没有 deepLinkUrl ，尝试通过包名拉起
            AdLogUtils.d(TAG, "$logMsg\n dplUrl is empty ,open app by packageName !!")
            openAppByPkgName(context, isLockScreenApp, area, adData)
        } else {
            if (null != mixAdActionTemplateDelegate) {
                mixAdActionTemplateDelegate.executeBrowserWeb(dplUrl, AdUrlType.URL_DEEPLINK) {
                        urlType, isSuccess ->
                    onOpenAppDeepLinkResult(
                        logMsg,
                        area,
                        adData,
                        context,
                        isLockScreenApp,
                        urlType,
                        isSuccess
                    )
                }
            } else {
                openAppByDeepLink(context, isLockScreenApp, dplUrl, area, adData) { isSuccess ->
                    if (isSuccess) {
                        reportClickEvent(area, EventType.EVENT_TYPE_DEEPLINK, JumpResult.JUMP_SUCCESS, ClickResultType.DEEP_LINK, adData)
                    } else {
                        openAppByPkgName(context, isLockScreenApp, area, adData)
                    }
                }
            }
        }
    }

    /**
     * Handles the delegate's deeplink result for an installed app. Success reports a deeplink
     * jump; failure launches the app's main Activity by package name.
     */
    private fun onOpenAppDeepLinkResult(
        logMsg: String,
        area: String,
        adData: IAdEntity,
        context: Context,
        isLockScreenApp: Boolean,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        AdLogUtils.d(
            TAG,
            "$logMsg\n OPEN APP BY DEEPLINK URL URL BY DELEGATE EMD ====> END>>> isSuccess$isSuccess"
        )
        if (isSuccess) {
            reportClickEvent(
                area,
                EventType.EVENT_TYPE_DEEPLINK,
                JumpResult.JUMP_SUCCESS,
                ClickResultType.DEEP_LINK,
                adData
            )
        } else {
            openAppByPkgName(context, isLockScreenApp, area, adData)
        }
    }

    internal fun openAppByPkgName(
        context: Context,
        isLockScreenApp: Boolean,
        area: String,
        adData: IAdEntity
    ) {
        val logMsg = "openAppByPkgName ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            dplUrl:" + adData.dplUrl +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            "
        // The launch runs inside unlockAndAction's callback, so on a locked screen it waits until
        // the unlock attempt calls back.
        unlockAndAction(context, isLockScreenApp) {
            // 通过包名拉起应用首页
            val isSuccess = try {
                // getLaunchIntentForPackage returns null when the package has no launcher Activity
                // or is not installed. That case and any exception both give false, which is
                // reported as JUMP_ERR_APP with the DEEPLINK event type.
                val intent = context.packageManager.getLaunchIntentForPackage(adData.pkg ?: "")
                if (null != intent) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(intent)
                    true
                } else {
                    false
                }
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "$logMsg   exception!!!  ", e)
                false
            }
            reportClickEvent(
                area,
                EventType.EVENT_TYPE_DEEPLINK,
                if (isSuccess) JumpResult.JUMP_SUCCESS else JumpResult.JUMP_ERR_APP,
                ClickResultType.DEEP_LINK,
                adData
            )
            AdLogUtils.d(TAG, "$logMsg\nresult:$isSuccess")
        }
    }

    /**
     * Fires an ACTION_VIEW Intent for the given URI after the unlock step. It reports nothing
     * itself. The caller's callback gets true if startActivity returned and false on any
     * exception, such as no Activity handling the URI. The callback is called once for each time
     * unlockAndAction calls back.
     */
    internal fun openAppByDeepLink(
        context: Context,
        isLockScreenApp: Boolean,
        deepLink: String,
        area: String,
        adData: IAdEntity,
        extMap: Map<String, String>? = null,
        callback: (result: Boolean) -> Unit ) {
        val logMsg = "openAppByDeepLink ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            dplUrl:" + deepLink +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            "
        unlockAndAction(context, isLockScreenApp) {
            val isSuccess = try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink))
                // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity, for
                // example when this runs from a lock-screen app.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "$logMsg   exception!!!  ", e)
                false
            }
            AdLogUtils.d(TAG, "$logMsg\nresult:$isSuccess")
            callback.invoke(isSuccess)
        }
    }

    private fun openUrlByDefaultBrowser(
        context: Context,  isLockScreenApp: Boolean, area: String,
        adData: IAdEntity, url:String, extMap: Map<String, String>? = null, callback: (result: JumpResult) -> Unit ) {
        val h5Engine = adData.h5Engine
        val logMsg = "\n            openUrlByDefaultBrowser ====> " +
                "\n            posId:" + (adData.posId ?: "") +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + (adData.typeCode ?: "") +
                "\n            url:" + url +
                "\n            h5Engine:" + h5Engine +
                "\n            "
        // An empty URL gives JUMP_ERR_TARGET_URL at once, with no unlock and no browser attempt.
        if (TextUtils.isEmpty(url)) {
            AdLogUtils.w(TAG, "\n                " + logMsg +
                    "\n                 url is empty!!\n                     ")
            callback.invoke(JumpResult.JUMP_ERR_TARGET_URL)
        } else {
            try {
                // Only an h5Engine equal to OPEN_URL_BY_INTERNAL_WEB_VIEW's value tries the inner
                // WebView. If that fails, the system browser opens without going through
                // unlockAndAction. Any other h5Engine, including null, unlocks first and then uses
                // the system browser. The catch only covers exceptions thrown before a step turns
                // asynchronous.
                if(h5Engine == H5EngineType.OPEN_URL_BY_INTERNAL_WEB_VIEW.value) {
                    InnerWebViewOpenHelper.openInnerWebView(context, url) { isSuccess ->
                        if (isSuccess) {
                            callback.invoke(JumpResult.JUMP_SUCCESS)
                        } else {
                            useSystemBrowser(context, url, adData, callback)
                        }
                    }

                } else {
                    unlockAndAction(context, isLockScreenApp) {
                        useSystemBrowser(context, url, adData, callback)
                    }
                }
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "$logMsg   exception!!!  ", e)
                callback.invoke(JumpResult.JUMP_ERR_TARGET_URL)
            }
        }
    }



    /**
     * Tries ActionUtils.executeBrowserWeb first as a normal URL. onSystemBrowserResult then
     * decides the final JumpResult, so the callback gets exactly one result.
     */
    internal fun useSystemBrowser(context: Context, url:String, adData: IAdEntity, callback: (result: JumpResult) -> Unit ) {
        val logMsg = "useSystemBrowser ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            url:" + url +
                "\n            context:" + context +
                "\n            "
        ActionUtils.executeBrowserWeb(url, AdUrlType.URL_NORMAL) { urlType, isSuccess ->
            onSystemBrowserResult(url, context, callback,logMsg, adData, urlType, isSuccess )
        }
    }

    private fun onSystemBrowserResult(
        url: String,
        context: Context,
        callback: (result: JumpResult) -> Unit,
        logMsg: String,
        adData: IAdEntity,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        // When the first attempt fails, a plain ACTION_VIEW Intent with no target package is the
        // second attempt. startActivity returning normally counts as JUMP_SUCCESS.
        if(!isSuccess) {
            try {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(intent)
                callback.invoke( JumpResult.JUMP_SUCCESS)
            } catch (e : Exception) {
                AdLogUtils.w(TAG, logMsg + "  ActionUtils.executeBrowserWeb, exception!!!  ", e)
                // The error code depends on the ad: typeCode "10" reports a one-link error, and
                // every other typeCode, including "2" and "3" reaching here through the target
                // fallback, reports a target URL error.
                callback.invoke(if(adData.typeCode == TypeCode.ONE_LINK.value) {
                    JumpResult.JUMP_ERR_ONE_LINK
                } else {
                    JumpResult.JUMP_ERR_TARGET_URL
                })
            }
        } else {
            callback.invoke( JumpResult.JUMP_SUCCESS)
        }

        AdLogUtils.d(TAG, "$logMsg  ActionUtils.executeBrowserWeb, isSuccess:$isSuccess ")
    }

    /**
     * Unlocks only when both flags are true. isLockScreenApp true and screen locked means the
     * callback waits for ScreenLockUtil.unlockScreen and gets its result. Any other combination,
     * for example isLockScreenApp false with the screen locked, calls back at once with true.
     * Callers start their Intents inside this callback, so the order is: unlock first, launch
     * second.
     */
    private fun unlockAndAction(context: Context, isLockScreenApp: Boolean, screenUnlockedCallback: (result:Boolean) -> Unit) {
        val screenLock = ScreenLockUtil.isScreenLock(context)
        val logMsg = "unlockAndAction ===>" +
                " context:" + context +
                " \nisLockScreenApp:" + isLockScreenApp +
                " \nscreenLock:" + screenLock +
                " \nsdkIntCheck:true\n"

        AdLogUtils.i(TAG, logMsg)
        if (isLockScreenApp && screenLock) {
            // 锁屏
            ScreenLockUtil.unlockScreen(context) { isUnlocked ->
                AdLogUtils.i(TAG, "$logMsg unlock result:$isUnlocked")
                screenUnlockedCallback.invoke(isUnlocked)
            }
        } else {
            AdLogUtils.i(TAG, "$logMsg no need unlock ")
            screenUnlockedCallback.invoke(true)
        }
    }

    /**
     *  下载到 OPPO 应用商店或者外跳到 3rd 应用商店
     */
    private fun downloadApp(
        context: Context,
        isLockScreenApp: Boolean,
        area: String,
        adData: IAdEntity,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?
    ) {
        val logMsg = "downloadApp ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            clickDelegate:" + mixAdActionTemplateDelegate +
                "\n            "
        AdLogUtils.d(TAG, logMsg)
        // storeType 2 takes the Play Store route and returns early, so it never reaches the market
        // or delegate logic below. A failed Play Store jump only reports JUMP_ERR_APP and opens no
        // fallback URL.
        if(adData.storeType == 2) {
            // Google Play 下载
            unlockAndAction(context, isLockScreenApp) {
                // downloadAppByGooglePlay is synchronous, so both reports below describe a
                // finished attempt. reportDownload is sent only on success.
                val isSuccess = downloadAppByGooglePlay(context, adData)
                val jumpResult = if (isSuccess) JumpResult.JUMP_SUCCESS else JumpResult.JUMP_ERR_APP
                if (isSuccess) {
                    reportDownload(area, jumpResult, adData, true)
                }
                reportClickEvent(area, EventType.EVENT_TYPE_APP_DOWNLOAD, jumpResult, ClickResultType.DOWNLOADER, adData)
            }
            return
        }
        // 跳转到 oppo 应用商店
        val downloadInfoPair = AdClickBinder.getDownloadInfo(area, adData)
        // The delegate handles the download only if it does not ask to be used just for browsing.
        // When justDelegateExecuteBrowserWeb() returns true, the market jump is done directly. The
        // delegate is still passed along, so a failed market jump opens targetUrl through it.
        if (null != mixAdActionTemplateDelegate && !mixAdActionTemplateDelegate.justDelegateExecuteBrowserWeb()) {
            if (!TextUtils.isEmpty(downloadInfoPair.first)) {

                AdLogUtils.d(TAG, "$logMsg \n DOWNLOAD BY DELEGATE =====>  START>>> ${downloadInfoPair.first}")
                val downloadResultCallback = IDownloadResultCallback { isSuccess -> onDownloadResult(area, adData, downloadInfoPair, mixAdActionTemplateDelegate, logMsg, isSuccess) }
                // The safe calls are redundant on a non-null adData, but each null field still
                // becomes an empty string for the Detail.
                mixAdActionTemplateDelegate.jumpDownloadDetail(IMixAdActionTemplateDelegate.Detail(downloadInfoPair.first,
                    adData?.pkg ?: "",
                    adData?.placementId ?: "",
                    adData?.channel ?: "", adData?.traceId ?: "" ), downloadResultCallback)
            } else {
                // 走通用的 H5 打开方式，事件上报
                mixAdActionTemplateDelegate.executeBrowserWeb(adData.targetUrl,
                    AdUrlType.URL_NORMAL
                ) { urlType, isSuccess ->
                    onDownloadUrlEmptyResult(
                        logMsg, area, adData, urlType, isSuccess
                    )
                }
            }
        }  else {
            // 走 oppo market 下载
            val downloadResultCallback = IDownloadResultCallback { isSuccess -> onOppoMarketDownloadResult(area, adData, downloadInfoPair, logMsg, mixAdActionTemplateDelegate, context, isLockScreenApp, isSuccess) }
            // Both the no-delegate case and the browse-only-delegate case end here. The callback's
            // result goes to onOppoMarketDownloadResult.
            downloadAppByOppoMarket(context, isLockScreenApp, area, adData, downloadInfoPair, downloadResultCallback)
        }
    }


    private fun onDownloadResult(
        area: String,
        adData: IAdEntity,
        downloadInfoPair: Pair<String, String>,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate,
        logMsg: String,
        isSuccess: Boolean
    ) {
        // On success the download is reported before the click event, and both use the area and
        // the pair's dlType. On failure no download event is sent. The delegate opens targetUrl,
        // and onDownloadFallbackResult reports that as a target-link event.
        val jumpResult = if (isSuccess) {
            reportDownload(area, JumpResult.JUMP_SUCCESS, adData, true)
            JumpResult.JUMP_SUCCESS
        } else {
            JumpResult.JUMP_ERR_APP
        }
        if (isSuccess) {
            reportClickEvent(
                area,
                EventType.EVENT_TYPE_APP_DOWNLOAD,
                jumpResult,
                ClickResultType.DOWNLOADER,
                adData,
                downloadInfoPair.second
            )
        } else {
            mixAdActionTemplateDelegate.executeBrowserWeb(
                adData.targetUrl,
                AdUrlType.URL_NORMAL
            ) { urlType, isSuccess ->
                onDownloadFallbackResult(
                    logMsg,
                    area,
                    adData,
                    downloadInfoPair,
                    urlType,
                    isSuccess
                )
            }
        }

        // Logged as soon as the result is handled, so on failure it shows JUMP_ERR_APP before the
        // fallback URL has finished.
        AdLogUtils.d(
            TAG,
            "$logMsg \n DOWNLOAD BY DELEGATE =====>  END>>>  jumpResult:$jumpResult"
        )

    }

    private fun onDownloadFallbackResult(
        logMsg: String,
        area: String,
        adData: IAdEntity,
        downloadInfoPair: Pair<String, String>,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        AdLogUtils.d(
            TAG,
            "$logMsg  \n DOWNLOAD BY DELEGATE =====>  FAIL >>> " +
                    "download app  by delegate oppo market fail ,open by targetUrl !!" +
                    " \n OPEN TARGET URL BY DELEGATE =====>  END>>>  result :$isSuccess"
        )
        // Keeps the pair's dlType, unlike onDownloadUrlEmptyResult and
        // onDownloadTargetFallbackResult, which leave it at the default "0".
        reportClickEvent(
            area,
            EventType.EVENT_TYPE_TARGET_LINK,
            if (isSuccess)
                JumpResult.JUMP_SUCCESS
            else
                JumpResult.JUMP_ERR_TARGET_URL,
            ClickResultType.WEB_URL,
            adData,
            dlType = downloadInfoPair.second
        )
    }

    // 下载地址为空时改由 Delegate 打开 targetUrl 的结果处理
    private fun onDownloadUrlEmptyResult(
        logMsg: String,
        area: String,
        adData: IAdEntity,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        AdLogUtils.d(
            TAG,
            "$logMsg  " +
                    "\n DOWNLOAD BY DELEGATE =====>  FAIL >>> edlUrl is empty, open by targetUrl !!" +
                    " \n OPEN TARGET URL BY DELEGATE =====>  END>>>  result :$isSuccess"
        )

        // Reached when the download URL from AdClickBinder was empty and the delegate opened
        // targetUrl instead. Success gives JUMP_SUCCESS, otherwise JUMP_ERR_TARGET_URL.
        reportClickEvent(
            area,
            EventType.EVENT_TYPE_TARGET_LINK,
            if (isSuccess)
                JumpResult.JUMP_SUCCESS
            else
                JumpResult.JUMP_ERR_TARGET_URL,
            ClickResultType.WEB_URL,
            adData
        )
    }

    private fun onDownloadTargetFallbackResult(
        logMsg: String,
        area: String,
        adData: IAdEntity,
        urlType: AdUrlType,
        isSuccess: Boolean
    ) {
        AdLogUtils.d(
            TAG,
            "$logMsg  " +
                    "\n download app  by oppo market fail ,open by targetUrl !!" +
                    " \n OPEN TARGET URL BY DELEGATE =====>  END>>>  result :$isSuccess"
        )

        // Reports the outcome when the delegate opens targetUrl after a failed market jump. The
        // default dlType is used here.
        reportClickEvent(
            area,
            EventType.EVENT_TYPE_TARGET_LINK,
            if (isSuccess)
                JumpResult.JUMP_SUCCESS
            else
                JumpResult.JUMP_ERR_TARGET_URL,
            ClickResultType.WEB_URL,
            adData
        )
    }

    internal fun onOppoMarketDownloadResult(
        area: String,
        adData: IAdEntity,
        downloadInfoPair: Pair<String, String?>,
        logMsg: String,
        mixAdActionTemplateDelegate: IMixAdActionTemplateDelegate?,
        context: Context,
        isLockScreenApp: Boolean,
        isSuccess: Boolean
    ) {
        // Success sends both the download report and the click event. The click event passes the
        // pair's second value as dlType, which this signature allows to be null. On failure,
        // targetUrl is opened by the delegate if one exists, otherwise by openUrlByDefaultBrowser.
        // A null targetUrl reaches the delegate as null, but the browser path gets an empty
        // string, which it reports as JUMP_ERR_TARGET_URL.
        if (isSuccess) {
            // 下载到应用市场成功后立即上报给应用市场
            val jumpResult = JumpResult.JUMP_SUCCESS
            reportDownload(area, jumpResult, adData, true)
            reportClickEvent(
                area,
                EventType.EVENT_TYPE_APP_DOWNLOAD,
                jumpResult,
                ClickResultType.DOWNLOADER,
                adData,
                downloadInfoPair.second
            )
        } else {
            // downloadAppByMarket fail ，打开 targetUrl
            AdLogUtils.d(
                TAG,
                "$logMsg download app  by oppo market fail ,open by targetUrl !!"
            )
            val targetUrl = adData.targetUrl
            if (null != mixAdActionTemplateDelegate) {
                AdLogUtils.d(
                    TAG,
                    "$logMsg " +
                            " \n download app  by oppo market fail ,open by targetUrl !! " +
                            "\n OPEN TARGET URL BY DELEGATE =====> START >>> "
                )
                mixAdActionTemplateDelegate.executeBrowserWeb(
                    targetUrl,
                    AdUrlType.URL_NORMAL
                ) { urlType, isSuccess ->
                    onDownloadTargetFallbackResult(
                        logMsg,
                        area,
                        adData,
                        urlType,
                        isSuccess
                    )
                }
            } else {
                openUrlByDefaultBrowser(
                    context, isLockScreenApp, area,
                    adData,
                    targetUrl?:""
                ) { jumpResult ->
                    AdLogUtils.d(
                        TAG,
                        "$logMsg  \n download app  by oppo market fail ,open by targetUrl !! \n OPEN TARGET URL =====>  END>>>  jumpResult:$jumpResult"
                    )
                    reportClickEvent(area, EventType.EVENT_TYPE_TARGET_LINK, jumpResult, ClickResultType.WEB_URL, adData)
                }
            }
        }
    }

    /**
     *   上报下载事件
     *
     */
    internal fun reportDownload(
        area: String,
        jumpResult: JumpResult?,
        adData: IAdEntity?,
        isAppStore: Boolean
    ) {
        // Uses the application context, not the caller's. A null jumpResult turns into the string
        // "null" through Kotlin's toString on a nullable receiver. Any exception is logged and
        // swallowed, so a reporting failure never interrupts the click chain.
        try {
            MixReportUtils.reportDownload(
                ContextHelper.getAppContext(),
                area,
                jumpResult?.value.toString(),
                isAppStore,
                adData
            )
            val logMsg = "reportDownload ====> " +
                    "\n            posId:" + adData?.posId +
                    "\n            ad =" + AdTitleAndPkg(adData?.title?:"",  adData?.pkg?:"") +
                    "\n            typeCode:" + adData?.typeCode +
                    "\n            onClickArea:$area" +
                    "\n            isAppStore:$isAppStore" +
                    "\n            jumpResult:$jumpResult" +
                    "\n            "
            AdLogUtils.d(TAG, logMsg)
        } catch (e: Exception) {
            AdLogUtils.e(TAG, e)
        }
    }

    /**
     * 上报点击事件
     */
    internal fun reportClickEvent(
        eventId: String,
        eventType: EventType?,
        jumpResult: JumpResult?,
        resultType: ClickResultType?,
        entity: IAdEntity?,
        dlType: String? = "0",
        extendParams: Map<String, String>? = null,
        curUrl: String? = ""
    ) {
        try {
            // The event carries the result type and jump result as strings. A null argument
            // becomes "null", as in reportDownload. Every argument is forwarded to
            // MixReportUtils.reportClickArea. dlType defaults to "0" and curUrl to an empty string
            // when callers omit them. Exceptions are caught, so a failed report never breaks the
            // fallback chain that called it.
            val event = MonitorTrackEvent.Builder()
                .setClickResultType(resultType?.value.toString())
                .setJumpRet(jumpResult?.value.toString())
                .build()
            MixReportUtils.reportClickArea(
                ContextHelper.getAppContext(),
                eventId,
                eventType?.value.toString(),
                jumpResult?.value.toString(),
                event,
                entity,
                curUrl,
                dlType,
                extendParams
            )
            val logMsg = "reportClickEvent ====> " +
                    "\n            posId:" + entity?.posId +
                    "\n            ad =" + AdTitleAndPkg(entity?.title?:"",  entity?.pkg?:"") +
                    "\n            typeCode:" + entity?.typeCode +
                    "\n            onClickArea:$eventId" +
                    "\n            eventType:$eventType" +
                    "\n            jumpResult:$jumpResult" +
                    "\n            clickResultType:$resultType" +
                    "\n            dlType:$dlType" +
                    "\n            extMap:$extendParams" +
                    "\n            "
            AdLogUtils.d(TAG, logMsg)
        } catch (e: Exception) {
            AdLogUtils.e(TAG, e)
        }
    }

    private fun downloadAppByOppoMarket(
        context: Context,
        isLockScreenApp: Boolean,
        area: String,
        adData: IAdEntity,
        pair: Pair<String, String>,
        downloadCallback: IDownloadResultCallback
    ) {
        val logMsg = "downloadAppByOppoMarket ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            onClickArea:" + area +
                "\n            context:" + context +
                "\n            "
        // Checked before unlocking. A missing market package name or a disabled market app calls
        // back false at once, and the caller then falls back to targetUrl without touching the
        // lock screen.
        val marketPkg = CmnUtils.getAppMarketPkgName(context) ?: ""
        if (TextUtils.isEmpty(marketPkg)) {
            AdLogUtils.w(TAG, logMsg + " \nmarket package name is empty !!!")
            downloadCallback.onResult(false)
            return
        }
        if (!PkgMgrTool.isAppEnabled(context, marketPkg)) {
            AdLogUtils.w(TAG, logMsg + " \nmarketPkgName :" + marketPkg + " is not enable!!!")
            downloadCallback.onResult(false)
            return
        }

        unlockAndAction(
            context,
            isLockScreenApp
        ) {
            // 通过应用市场打开下载详情页
            val isSuccess = try {
                // setPackage limits the Intent to the market app, so another app cannot handle the
                // download URI. If the market cannot handle it, startActivity throws and the
                // result is false.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(pair.first))
                intent.setPackage(marketPkg)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
                true
            } catch (e: Exception) {
                AdLogUtils.w(TAG, "$logMsg   exception!!!  ", e)
                false
            }
            AdLogUtils.d(TAG, "$logMsg\nmarketPkgName:$marketPkg\nresult:$isSuccess")
            downloadCallback.onResult(isSuccess)
        }


    }


    /**
     * Runs synchronously and returns whether startActivity succeeded. An empty or null edlUrl is
     * still parsed and tried, and any exception gives false. The Intent is limited to the Play
     * Store package. The trailing apply logs the result and returns the same Boolean unchanged.
     */
    fun downloadAppByGooglePlay(
        context: Context,
        adData: IAdEntity
    ): Boolean {
        val edlUrl = adData.edlUrl ?: ""
        val logMsg = "downloadAppByGooglePlay ====> " +
                "\n            posId:" + adData.posId +
                "\n            ad =" + AdTitleAndPkg(adData.title, adData.pkg) +
                "\n            typeCode:" + adData.typeCode +
                "\n            edlUrl:$edlUrl" +
                "\n            context:" + context +
                "\n            "
        return try {
            val uri = Uri.parse(edlUrl)
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage("com.android.vending")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            AdLogUtils.w(TAG, logMsg, e)
            false
        }.apply {
            AdLogUtils.d(TAG, "$logMsg\nresult:$this")
        }
    }
}
