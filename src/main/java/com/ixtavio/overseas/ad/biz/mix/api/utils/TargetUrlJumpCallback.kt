/*
 * Logs and reports a landing-page JumpResult as a target-link click with the WEB_URL result type.
 * Unlike TargetLinkJumpCallback, it sends no extend parameters.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class TargetUrlJumpCallback(
    private val tag: String,
    private val eventId: String,
    private val entity: IAdEntity
) : (EventEnums.JumpResult) -> Unit {
    /**
     * 跳转落地页结果回调
     */
    private fun onTargetUrlJumpResult(jumpResult: EventEnums.JumpResult) {
        // The log text ties this result to the market-download fallback path; the result is logged
        // and reported without being checked.
        AdLogUtils.d(
            "OVERSEAS_AD:AD_CLICK:MixClickActionUtil",
            "$tag  \n download app  by oppo market fail ,open by targetUrl !! \n  openUrlByDefaultBrowser =====> result :$jumpResult"
        )
        MixAdClickActionUtil.reportClickEvent(
            eventId = eventId,
            eventType = EventEnums.EventType.EVENT_TYPE_TARGET_LINK,
            jumpResult = jumpResult,
            resultType = EventEnums.ClickResultType.WEB_URL,
            entity = entity
        )
    }

    override fun invoke(jumpResult: EventEnums.JumpResult) {
        onTargetUrlJumpResult(jumpResult)
    }
}
