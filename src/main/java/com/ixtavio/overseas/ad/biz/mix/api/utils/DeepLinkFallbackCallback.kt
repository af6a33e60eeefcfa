/*
 * Handles the result of launching an edl link; DeepLinkJumpCallback passes this class in as its
 * fallback callback. Success is reported as an app-download click that carries extras. Failure
 * opens the landing page instead, so this is the last link-based step before the target URL.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class DeepLinkFallbackCallback(
        private val area: ActionArea,
        private val entity: IAdEntity,
        private val extras: Map<String, String>,
        private val context: Context,
        private val unlock: Boolean, private val targetUrl: String?) : (Boolean) -> Unit {
    /**
     * edl跳转结果回调，如果失败，则跳转落地页
     */
    private fun onDeepLinkFallbackResult(result: Boolean) {
        when {
            result -> {
                // A successful edl launch is counted under the download event type and the
                // DOWNLOADER result type, not as a deep link.
                MixAdClickActionUtil.reportClickEvent(
                        eventId = "${area.value}",
                        eventType = EventEnums.EventType.EVENT_TYPE_APP_DOWNLOAD,
                        jumpResult = EventEnums.JumpResult.JUMP_SUCCESS,
                        resultType = EventEnums.ClickResultType.DOWNLOADER,
                        entity = entity,
                        extendParams = extras
                )
            }
            else -> {
                AdLogUtils.d("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "edlUrl jump failed")
                //都跳失败了，再跳落地页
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

    override fun invoke(result: Boolean) {
        onDeepLinkFallbackResult(result)
    }
}
