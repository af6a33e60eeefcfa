/*
 * Extension functions on a nullable IMixAd turn each ad event (exposure, click, close, dismissal,
 * error) into a fixed label and pass it to the private logEvent. logEvent logs a null ad at error
 * level straight away. For a non-null ad it defers building a multi-line message from the ad's raw
 * data to AdLogUtils.delayAsyncLog and logs that message at info level. MixAdEventLogger exposes
 * some of the same calls as object members.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.ext

import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.IMixAd
import com.ixtavio.overseas.ad.api.utils.AdLogUtils
import com.ixtavio.overseas.ad.biz.strategy.proto.ChannelPlacement

fun IMixAd?.reportExposure() = logEvent(this, "OVERSEAS_AD:AD_EXPOSE onAdShowed")

/**
 * A caller passing null explicitly gets "null" in the label instead of the UNKNOWN default.
 */
fun IMixAd?.reportClick(actionArea: ActionArea? = ActionArea.ACTION_AREA_UNKNOWN, extMsg: Any? = "") = logEvent(this, "OVERSEAS_AD:AD_CLICK onAdClicked actionArea:$actionArea, $extMsg")

fun IMixAd?.reportClose(extMsg: Any? = "") = logEvent(this, "OVERSEAS_AD:AD_CLOSE onAcClose extMsg:$extMsg")

fun IMixAd?.reportDismissed() = logEvent(this, "OVERSEAS_AD:AD_DISMISSED onAdDismissed")

fun IMixAd?.reportError(errCode: Int, errMsg: Any?) = logEvent(this, "OVERSEAS_AD:AD_ERROR onAdError errCode:$errCode, errMsg:$errMsg")

private fun logEvent(ad: IMixAd?, event: String) {
    // With no ad, the event label itself becomes the log tag and nothing is deferred.
    if (ad == null) {
        AdLogUtils.e(event, "AD IS NULL!!! ")
        return
    }

    // The message is built lazily; the lambda hands the raw ad data back to the logger
    AdLogUtils.delayAsyncLog {
        // A non-null ad whose rawAdData is null produces no log line at all.
        ad.rawAdData?.apply {
            val tag = this.javaClass.simpleName
            val logInfo = "$tag $event"

            val posId = posId
            val placementId = placementId
            val mediaReqId = mediaReqId
            val reqId = reqId
            val chainId = chainId
            // Numeric position type and style are mapped to ChannelPlacement enum values so the
            // log shows names.
            val posType = ChannelPlacement.PosType.fromValue(posType)
            val posStyle = ChannelPlacement.PosStyle.fromValue(posStyle)
            val simpleJson = simpleInfoToString()
            val msg = "\n AdPosId:$posId \n placementId:$placementId \n mediaReqId:$mediaReqId \n reqId:$reqId \n chainId:$chainId " +
                    "\n CHANNEL:ADSERVER \n PosType:$posType \n PosStyle:$posStyle\n ad:$simpleJson"
            AdLogUtils.i(logInfo, msg)
        }
    }
}

/** The same logs called as object members. */
object MixAdEventLogger {
    fun reportExposure(ad: IMixAd?) = ad.reportExposure()

    fun reportClick(ad: IMixAd?, actionArea: ActionArea?, extMsg: Any?) = ad.reportClick(actionArea, extMsg)

    /**
     * The package-level call has to be fully qualified, because an unqualified logEvent here would
     * resolve to this member and recurse forever.
     */
    fun logEvent(ad: IMixAd?, event: String) = com.ixtavio.overseas.ad.biz.mix.interapi.ext.logEvent(ad, event)
}
