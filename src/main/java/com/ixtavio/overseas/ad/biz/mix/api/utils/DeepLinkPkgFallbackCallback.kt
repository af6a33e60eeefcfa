/*
 * Handles a deep-link launch result whose fallback is opening the app by package name. Success
 * reports a deep-link click with no extra parameters. Failure passes the event id, entity, context
 * and unlock flag to MixAdClickActionUtil.openAppByPkgName.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity

internal class DeepLinkPkgFallbackCallback(
    private val eventId: String,
    private val entity: IAdEntity,
    private val context: Context,
    private val unlock: Boolean
) : (Boolean) -> Unit {
    /**
     * dpn跳转结果回调
     * 失败则执行openAppByPkgName打开应用
     */
    private fun onDeepLinkPkgResult(result: Boolean) {
        when {
            result -> {
                MixAdClickActionUtil.reportClickEvent(
                    eventId = eventId,
                    eventType = EventEnums.EventType.EVENT_TYPE_DEEPLINK,
                    jumpResult = EventEnums.JumpResult.JUMP_SUCCESS,
                    resultType = EventEnums.ClickResultType.DEEP_LINK,
                    entity = entity
                )
            }
            else -> {
                // No click event is reported here for the failed deep link; the next step,
                // openAppByPkgName, receives the same event id.
                MixAdClickActionUtil.openAppByPkgName(
                    context,
                    unlock,
                    eventId,
                    entity
                )
            }
        }
    }

    override fun invoke(result: Boolean) {
        onDeepLinkPkgResult(result)
    }
}
