/*
 * Runs after a screen-unlock attempt for a market download click. When unlocked, it launches the
 * edl URL from urls.first with ActionUtils.executeDeepLink and passes the Boolean outcome to the
 * IDownloadResultCallback, which owns any further steps. When unlocking failed, it reports the
 * failure as both a download event and a click event, without notifying callback. A summary line
 * is logged on every path; marketPkgName is used only there.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import android.text.TextUtils
import com.ixtavio.overseas.ad.api.EventEnums
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.IDownloadResultCallback
import com.ixtavio.overseas.ad.api.utils.ActionUtils
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class OppoMarketDownloadCallback(
    private val urls: Pair<String, String?>,
    private val context: Context,
    private val tag:String,
    private val callback: IDownloadResultCallback,
    private val eventId: String,
    private val entity: IAdEntity,
    private val marketPkgName: String
) : (Boolean) -> Unit {
    /**
     * 屏幕解锁结果回调，如果解锁成功，则跳转oppo应用市场下载，否则抛错回调
     */
    private fun onMarketDownloadResult(unlockAndAction: Boolean) {
        // Remains false unless a launch is attempted and succeeds, so the final log shows false
        // for an unlock failure, an empty edl URL or an exception from executeDeepLink.
        var jumpOppoMarketSuccess = false
        when {
            unlockAndAction -> {
                try {
                    val edlUrl = urls.first
                    when {
                        // An empty or null first URL is treated as a failed launch, and callback
                        // still receives false for it.
                        !TextUtils.isEmpty(edlUrl) -> {
                            AdLogUtils.d("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "downloadAppByOppoMarket ==> executeDeepLink:$edlUrl")
                            jumpOppoMarketSuccess = ActionUtils.executeDeepLink(context, edlUrl)
                        }
                        else -> {
                            jumpOppoMarketSuccess = false
                            AdLogUtils.w("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "downloadAppByOppoMarket ==> edlUrl is empty!")
                        }
                    }
                    AdLogUtils.d("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "$tag \n ActionUtils.executeDeepLink ===> $jumpOppoMarketSuccess")
                    callback.onResult(jumpOppoMarketSuccess)
                } catch (e: Exception) {
                    AdLogUtils.w("OVERSEAS_AD:AD_CLICK:MixClickActionUtil", "$tag \nopen oppo market exception !!", e)
                    // An exception from the launch is turned into a false result, so callback
                    // still hears about the attempt.
                    callback.onResult(false)
                }
            }
            else -> {
                val jumpResult = EventEnums.JumpResult.JUMP_ERR_SCREEN_UNLOCK
                // urls.second is passed as curUrl in the click report below. reportDownload
                // receives true as its last argument here, while ScreenUnlockDownloadCallback
                // passes false.
                MixAdClickActionUtil.reportDownload(eventId, jumpResult, entity, true)
                //失败埋点上报
                MixAdClickActionUtil.reportClickEvent(
                    eventId = eventId,
                    eventType = EventEnums.EventType.EVENT_TYPE_APP_DOWNLOAD,
                    jumpResult = jumpResult,
                    resultType = EventEnums.ClickResultType.DOWNLOADER,
                    entity = entity,
                    curUrl = urls.second
                )
            }
        }
        AdLogUtils.i(
            "OVERSEAS_AD:AD_CLICK:MixClickActionUtil",
            "$tag \nmarketPkgName :$marketPkgName \nunlockAndAction:$unlockAndAction\njumpOppoMarketSuccess:$jumpOppoMarketSuccess"
        )
    }

    override fun invoke(unlockAndAction: Boolean) {
        onMarketDownloadResult(unlockAndAction)
    }

}
