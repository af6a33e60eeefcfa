/*
 * Packages starting WebContainerActivity for one URL as a no-argument function, so it can be
 * invoked directly or called through startWebContainer.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.utils

import android.content.Context

import com.ixtavio.ad.overseas.base.webview.WebContainerActivity
import com.ixtavio.overseas.ad.api.utils.AdLogUtils

internal class OpenWebViewAction(
    private val context: Context, private val url: String
) : () -> Unit {

    override fun invoke() {
        startWebContainer()
    }

    fun startWebContainer() {
        // Any exception from starting the activity is logged as a warning and swallowed, so
        // callers never see the failure.
        try {
            WebContainerActivity.start(context, true, "", url, null)
        } catch (e: Exception) {
            AdLogUtils.w("InnerWebViewOpenHelper", e)
        }
    }
}
