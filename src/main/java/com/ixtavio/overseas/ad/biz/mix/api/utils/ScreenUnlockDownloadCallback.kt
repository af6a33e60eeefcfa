/*
 * Runs after a screen-unlock attempt for a store download click. When unlocked, it calls
 * MixAdClickActionUtil.downloadAppByGooglePlay. It then maps the outcome to a JumpResult and
 * reports it as both a download event and a click event.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity

internal class ScreenUnlockDownloadCallback(
    private val context: Context,
    private val entity: IAdEntity,
    private val eventId: String
) : (Boolean) -> Unit {
    /**
     * 解锁成功后跳转下载回调
     */
    private fun onUnlockedDownloadResult(result: Boolean) {
        val jumpResult = when {
            result -> {
                val downloadAppByGooglePlay = MixAdClickActionUtil.downloadAppByGooglePlay(context, entity)
                if (downloadAppByGooglePlay) {
                    EventEnums.JumpResult.JUMP_SUCCESS
                } else {
                    EventEnums.JumpResult.JUMP_ERR_APP
                }
            }
            else -> {
                EventEnums.JumpResult.JUMP_ERR_SCREEN_UNLOCK
            }
        }
        // Both reports run on every path, including unlock failure, which yields
        // JUMP_ERR_SCREEN_UNLOCK without any download attempt.
        MixAdClickActionUtil.reportDownload(eventId, jumpResult, entity, false)
        MixAdClickActionUtil.reportClickEvent(
            eventId,
            EventEnums.EventType.EVENT_TYPE_GP_DOWNLOAD,
            jumpResult,
            EventEnums.ClickResultType.DOWNLOADER,
            entity
        )
    }

    override fun invoke(result: Boolean) {
        onUnlockedDownloadResult(result)
    }
}
