/*
 * Answers from the running platform's SDK level, read fresh on every access, so no state is kept.
 */
package com.ixtavio.overseas.ad.api.utils

import android.os.Build

object WebViewHelper {
    /** WebView can run in more than one process of an app from Android P (per-process data directories). */
    @JvmStatic
    val isMultiProcessSupported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
