/*
 * Lets the app take over ad clicks. The SDK passes either a URL with its type or an app's detail,
 * and learns through a callback whether opening it worked.
 */
package com.ixtavio.overseas.ad.api.delegate

import com.ixtavio.overseas.ad.api.IDownloadResultCallback

/**
 * The app's own handling of ad clicks: it opens URLs and app detail pages in its own way and
 * answers whether it managed.
 */
interface IMixAdActionTemplateDelegate {

    fun executeBrowserWeb(url: String?, urlType: AdUrlType, callback: (urlType: AdUrlType, isSuccess: Boolean) -> Unit)

    /** True when the delegate only opens URLs and leaves app downloads to the SDK. */
    fun justDelegateExecuteBrowserWeb(): Boolean

    /**
     * The callback reports whether the detail page was opened.
     */
    fun jumpDownloadDetail(detail: Detail, callback: IDownloadResultCallback)

    /** An app's download detail page. */
    data class Detail(
        val url: String,
        val pkg: String,
        val placementId: String,
        val channel: String,
        val traceId: String,
    )
}
