/*
 * Matches getH5Engine's int; a missing h5Engine reads as 0, the system browser.
 */
package com.ixtavio.overseas.ad.biz.mix.api.utils

/** How an ad's web URL opens (IAdEntity.h5Engine). */
enum class H5EngineType(val value: Int) {
    OPEN_URL_BY_SYSTEM_BROWSER(0),
    OPEN_URL_BY_INTERNAL_WEB_VIEW(1)
}
