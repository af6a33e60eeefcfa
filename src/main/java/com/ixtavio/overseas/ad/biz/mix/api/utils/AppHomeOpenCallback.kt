/*
 * Handles the result of a screen-unlock attempt made before opening an app's home screen. If the
 * screen was unlocked, it calls ActionUtils.executeAppHome for entity.pkg and maps that outcome to
 * one JumpResult. An open-app click event is reported on every path, followed by a log line.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.utils.ActionUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class AppHomeOpenCallback(
    private val context: Context,
    private val entity: IAdEntity,
    private val eventId: String,
    private val tag: String
) : (Boolean) -> Unit {
    /**
     * 屏幕解锁结果回调，如果解锁成功，则执行executeAppHome打开应用，否则抛错失败埋点
     */
    private fun onAppHomeOpenResult(originResult: Boolean) {
        // Stays false when unlocking fails, so the log shows openAppByPKgSuccess:false without any
        // open being attempted.
        var openSuccess = false
        // Example: unlock true with executeAppHome returning false gives JUMP_ERR_APP; unlock
        // false gives JUMP_ERR_SCREEN_UNLOCK whatever the app state.
        val jumpResult = when {
            originResult -> {
                openSuccess = ActionUtils.executeAppHome(context, entity.pkg)
                when {
                    openSuccess -> {
                        EventEnums.JumpResult.JUMP_SUCCESS
                    }
                    else -> {
                        EventEnums.JumpResult.JUMP_ERR_APP
                    }
                }
            }
            else -> {
                EventEnums.JumpResult.JUMP_ERR_SCREEN_UNLOCK
            }
        }
        MixAdClickActionUtil.reportClickEvent(
            eventId = eventId,
            eventType = EventEnums.EventType.EVENT_TYPE_OPEN_APP,
            jumpResult = jumpResult,
            resultType = EventEnums.ClickResultType.APP_HOME,
            entity = entity
        )
        AdLogUtils.i("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "$tag \nscreenUnlockedCallback :screenUnlocked is $originResult\nopenAppByPKgSuccess:$openSuccess")
    }

    override fun invoke(originResult: Boolean) {
        onAppHomeOpenResult(originResult)
    }
}
