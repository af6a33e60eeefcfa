/*
 * Tags a URL to open; the result callback hands the same tag back.
 */
package com.ixtavio.overseas.ad.api.delegate

/** The kind of URL handed to the app's delegate. */
enum class AdUrlType {
    URL_NORMAL,
    URL_DEEPLINK,
    URL_EDLURL,
    URL_ONELINK
}
