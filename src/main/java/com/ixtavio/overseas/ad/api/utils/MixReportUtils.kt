/*
 * Builds the stats events for shown ads and sends each one with StatService.onEvent. Every event
 * starts from a base map of the ad's posId, placement, channel, trace id and package. An ad that
 * is also an IAdData adds its ad id and request id. Each report then adds its own string fields.
 * Download and install results share one helper and differ only in the event id.
 */
package com.ixtavio.overseas.ad.api.utils

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.MonitorTrackEvent
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.stat.StatService

/**
 * Ad events of shown ads (exposure, click, close, download and install), each built from its
 * arguments and handed to the stats service.
 */
object MixReportUtils {
    const val EVENT_EXPOSE = "ad_expose"
    const val EVENT_CLICK = "ad_click"
    const val EVENT_CLOSE = "ad_close"
    const val EVENT_DOWNLOAD = "ad_download"
    const val EVENT_DOWNLOAD_RESULT = "ad_download_result"
    const val EVENT_INSTALL = "ad_install"
    const val EVENT_INSTALL_RESULT = "ad_install_result"

    /**
     * Null ads and null fields give empty strings, so every event carries the five base keys.
     */
    private fun base(ad: IAdEntity?) = mutableMapOf(
        "posId" to ad?.posId.orEmpty(),
        "placementId" to ad?.placementId.orEmpty(),
        "channel" to ad?.channel.orEmpty(),
        "traceId" to ad?.traceId.orEmpty(),
        "pkg" to ad?.pkg.orEmpty(),
    ).apply {
        (ad as? IAdData)?.let {
            put("adId", it.id.orEmpty())
            put("reqId", it.reqId.orEmpty())
        }
    }

    @JvmStatic
    fun recordAdExpEvent(context: Context?, ad: IAdData?) {
        StatService.onEvent(EVENT_EXPOSE, base(ad))
    }

    @JvmStatic
    fun reportClickArea(
        context: Context?,
        area: String,
        eventType: String,
        jumpResult: String,
        event: MonitorTrackEvent,
        ad: IAdEntity?,
        curUrl: String?,
        dlType: String?,
        extMap: Map<String, String>?,
    ) {
        val data = base(ad)
        data["area"] = area
        data["eventType"] = eventType
        data["jumpResult"] = jumpResult
        data["clickResultType"] = event.clickResultType.orEmpty()
        data["curUrl"] = curUrl.orEmpty()
        data["dlType"] = dlType.orEmpty()
        // extMap is merged last, so a key it shares with the fields above, such as "area",
        // replaces their value.
        extMap?.let { data.putAll(it) }
        StatService.onEvent(EVENT_CLICK, data)
    }

    @JvmStatic
    @JvmOverloads
    fun reportClose(context: Context?, ad: IAdData?, closeReason: Int = 0) {
        // Java callers that omit closeReason send "0" through the JvmOverloads variant.
        StatService.onEvent(EVENT_CLOSE, base(ad).apply { put("closeReason", closeReason.toString()) })
    }

    @JvmStatic
    fun reportDownload(context: Context?, area: String, jumpResult: String, isAppStore: Boolean, ad: IAdEntity?) {
        // Both reportDownload overloads send EVENT_DOWNLOAD; only this one adds area, jumpResult
        // and isAppStore, so events from the CTA overload lack those keys.
        StatService.onEvent(EVENT_DOWNLOAD, base(ad).apply {
            put("area", area)
            put("jumpResult", jumpResult)
            put("isAppStore", isAppStore.toString())
        })
    }

    /** The CTA's download started. */
    @JvmStatic
    fun reportDownload(context: Context?, ad: IAdData?) {
        StatService.onEvent(EVENT_DOWNLOAD, base(ad))
    }

    /**
     * The download result and the install result both go through reportResult and differ only in
     * the event id.
     */
    @JvmStatic
    fun reportDownloadResult(context: Context?, result: String, id: Int, ad: IAdData?) =
        reportResult(EVENT_DOWNLOAD_RESULT, result, id, ad)

    @JvmStatic
    fun reportInstall(context: Context?, ad: IAdData?) {
        StatService.onEvent(EVENT_INSTALL, base(ad))
    }

    @JvmStatic
    fun reportInstallRes(context: Context?, result: String, id: Int, ad: IAdData?) =
        reportResult(EVENT_INSTALL_RESULT, result, id, ad)

    /**
     * The id is the Int written as text, for example 7 gives "7".
     */
    private fun reportResult(eventId: String, result: String, id: Int, ad: IAdData?) {
        StatService.onEvent(eventId, base(ad).apply {
            put("result", result)
            put("id", id.toString())
        })
    }
}
