/*
 * Drives the first fallback step after a dp deep link is tried for an ad click. On success it
 * reports a deep-link click. On failure it tries the edl URL through
 * MixAdClickActionUtil.openAppByDeepLink, or opens the landing page at once when there is no edl
 * URL. The area value, entity, extras, unlock flag and target URL are carried unchanged into each
 * later step.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import android.text.TextUtils
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class DeepLinkJumpCallback(
        private val area: ActionArea,
        private val entity: IAdEntity,
        private val extras: Map<String, String>,
        private val edlUrl: String?,
        private val context: Context,
        private val unlock: Boolean,
        private val targetUrl: String?
): (Boolean) -> Unit {
    /**
     * dpn跳转结果回调，如果失败需要再跳转edl或者targetUrl
     */
    private fun onDeepLinkJumpResult(result: Boolean) {
        when {
            result -> {
                MixAdClickActionUtil.reportClickEvent(
                        eventId = "${area.value}",
                        eventType = EventEnums.EventType.EVENT_TYPE_DEEPLINK,
                        jumpResult = EventEnums.JumpResult.JUMP_SUCCESS,
                        resultType = EventEnums.ClickResultType.DEEP_LINK,
                        entity = entity,
                        extendParams = extras
                )
            }
            else -> {
                AdLogUtils.d("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "dpUrl jump failed")
                // TextUtils.isEmpty is true for both null and an empty string, so either case
                // skips the edl attempt. Inside this branch edlUrl is non-empty, and the elvis
                // only satisfies the non-null parameter type.
                if (!TextUtils.isEmpty(edlUrl)) {
                    // The edl result goes to a DeepLinkFallbackCallback, which reports success or
                    // opens targetUrl. This gives the order dp, then edl, then landing page.
                    MixAdClickActionUtil.openAppByDeepLink(
                            context = context,
                            isLockScreenApp = unlock,
                            deepLink = edlUrl ?: "",
                            area = "${area.value}",
                            adData = entity,
                            extMap = extras,
                            callback = DeepLinkFallbackCallback(
                                    area, entity, extras, context, unlock, targetUrl
                            )
                    )
                } else {
                    AdLogUtils.d("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "edlUrl is empty, jump to targetUrl")
                    // 直接跳落地页
                    MixAdClickActionUtil.openTargetUrl(
                            context = context,
                            unlock = unlock,
                            eventId = "${area.value}",
                            targetUrl = targetUrl ?: "",
                            entity = entity,
                            extendParams = extras,
                            null
                    )
                }
            }
        }
    }

    override fun invoke(result: Boolean) {
        onDeepLinkJumpResult(result)
    }
}
