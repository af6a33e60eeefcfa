/*
 * Handles a deep-link launch result whose fallback is the landing page. Success reports a
 * deep-link click. Failure opens entity.targetUrl through MixAdClickActionUtil.openTargetUrl with
 * the same event id and unlock flag.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity

internal class DeepLinkTargetFallbackCallback(
    private val eventId: String,
    private val entity: IAdEntity,
    private val context: Context,
    private val unlock: Boolean
) : (Boolean) -> Unit {
    /**
     * dpn跳转结果回调
     * 失败则尝试跳转落地页
     */
    private fun onDeepLinkTargetFallbackResult(result: Boolean) {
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
                // Unlike DeepLinkFallbackCallback, the URL comes from the entity rather than a
                // constructor field. A null becomes an empty string, and no extend parameters are
                // passed.
                MixAdClickActionUtil.openTargetUrl(
                    context = context,
                    unlock = unlock,
                    eventId = eventId,
                    targetUrl = entity.targetUrl ?: "",
                    entity = entity,
                    extendParams = null,
                    null
                )
            }
        }
    }

    override fun invoke(result: Boolean) {
        onDeepLinkTargetFallbackResult(result)
    }
}
