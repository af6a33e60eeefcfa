/*
 * Receives a finished JumpResult for a target-link click and reports it unchanged as a target-link
 * click with the WEB_URL result type. It attaches the extras map captured at construction and
 * takes no fallback action.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity

internal class TargetLinkJumpCallback(
        private val eventId: String,
        private val entity: IAdEntity,
        private val extras: Map<String,String>
): (EventEnums.JumpResult) -> Unit {
    /**
     * targetLink跳转上报埋点
     */
    private fun onTargetLinkJumpResult(jumpResult: EventEnums.JumpResult) {
        // The result is not inspected, so success and every error value are reported the same way.
        MixAdClickActionUtil.reportClickEvent(
                eventId = eventId,
                eventType = EventEnums.EventType.EVENT_TYPE_TARGET_LINK,
                jumpResult = jumpResult,
                resultType = EventEnums.ClickResultType.WEB_URL,
                entity = entity,
                extendParams = extras
        )
    }

    override fun invoke(jumpResult: EventEnums.JumpResult) {
        onTargetLinkJumpResult(jumpResult)
    }
}
