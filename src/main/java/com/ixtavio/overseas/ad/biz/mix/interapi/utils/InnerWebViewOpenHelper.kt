/*
 * Opens a URL in the in-app web container and tells the callback whether an open was attempted. It
 * reports false and opens nothing when CmnUtils.enableSystemPermissions() is true.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.utils

import android.content.Context

import com.ixtavio.ad.overseas.base.utils.CmnUtils
import com.ixtavio.overseas.ad.api.utils.WebViewHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object InnerWebViewOpenHelper {

    fun openInnerWebView(context: Context, url: String, callback: (Boolean) -> Unit) {
        if (!CmnUtils.enableSystemPermissions()) {
            val openAction = { OpenWebViewAction(context, url).startWebContainer() }
            if (!WebViewHelper.isMultiProcessSupported) {
                // Without multi-process WebView support the container is opened from a background coroutine
                CoroutineScope(Dispatchers.IO).launch { withContext(Dispatchers.Main) { openAction() } }
            } else {
                openAction()
            }
            // True comes before any posted open runs, and start failures are only logged, so it
            // does not confirm the page opened.
            callback(true)

        } else {
            callback(false)
        }
    }

}
