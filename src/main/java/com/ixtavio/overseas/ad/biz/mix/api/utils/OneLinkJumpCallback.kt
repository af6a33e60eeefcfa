/*
 * Handles a OneLink launch result. On failure it retries the URL in the system browser. In both
 * cases it then reports a one-link click event, using the result held in the shared jumpResult
 * reference.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import kotlin.jvm.internal.Ref

internal class OneLinkJumpCallback(
        private val context: Context,
        private val url:String,
        private val entity: IAdEntity,
        private val eventId: String,
        private val jumpResult: Ref.ObjectRef<EventEnums.JumpResult>
): (Boolean) -> Unit {
    /**
     * OneLink跳转结果回调，如果失败，则直接使用系统浏览器跳转
     */
    private fun onOneLinkJumpResult(result: Boolean) {
        when {
            // The same Ref is handed to SystemBrowserResultCallback, so both objects work with one
            // shared element.
            !result -> {
                MixAdClickActionUtil.useSystemBrowser(
                        context, url, entity, SystemBrowserResultCallback(jumpResult)
                )
            }
        }
        // Reads jumpResult.element at this moment; on success it is whatever value the caller
        // stored there.
        MixAdClickActionUtil.reportClickEvent(
                eventId = eventId,
                eventType = EventEnums.EventType.EVENT_TYPE_ONE_LINK,
                jumpResult = jumpResult.element,
                resultType = EventEnums.ClickResultType.ONE_LINK,
                entity = entity
        )
    }

    override fun invoke(result: Boolean) {
        onOneLinkJumpResult(result)
    }
}
