/*
 * Runs after a screen-unlock attempt for a deep-link click. If the screen was unlocked, it
 * launches deepLinkUrl with ActionUtils.executeDeepLink and hands the Boolean result to the
 * wrapped callback, which decides on reporting and fallbacks. If unlocking failed, it reports the
 * failure itself and the wrapped callback is not called.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.utils.ActionUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class DeepLinkScreenUnlockCallback(
    private val context: Context,
    private val deepLinkUrl: String,
    private val callback: (Boolean) -> Unit,
    private val eventId: String,
    private val entity: IAdEntity,
    private val extras: Map<String, String>,
    private val tag: String
) : (Boolean) -> Unit {
    /**
     * 屏幕解锁后执行DeepLink并回调结果，解锁失败则上报埋点
     */
    private fun onDeepLinkScreenUnlocked(screenUnlocked: Boolean) {
        var openSuccess = false
        when {
            screenUnlocked -> {
                //执行deep link
                openSuccess = ActionUtils.executeDeepLink(context, deepLinkUrl)
                // Only the wrapped callback learns the launch outcome; this class reports nothing
                // on this path.
                callback.invoke(openSuccess)
            }
            else -> {
                //解锁失败，上报埋点
                MixAdClickActionUtil.reportClickEvent(
                    eventId,
                    EventEnums.EventType.EVENT_TYPE_DEEPLINK,
                    EventEnums.JumpResult.JUMP_ERR_SCREEN_UNLOCK,
                    EventEnums.ClickResultType.DEEP_LINK,
                    entity = entity,
                    extendParams = extras
                )
            }
        }
        // openSuccess is still false here when unlocking failed, since no launch was attempted.
        AdLogUtils.i("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "$tag screenUnlockedCallback :screenUnlocked is $screenUnlocked openSuccess:$openSuccess")
    }

    override fun invoke(screenUnlocked: Boolean) {
        onDeepLinkScreenUnlocked(screenUnlocked)
    }
}
