/*
 * Ways an ad can be requested, each with a fixed int code from 0 to 4.
 */
package com.ixtavio.overseas.ad.api

enum class AdRequestType(val value: Int) {
    REQUEST_NORMAL(0),
    REQUEST_PRELOAD(1),
    REQUEST_ONLY_USE_CACHE(2),
    GET_AD_FROM_MEMORY_SYNC(3),
    SDK_INTERNAL_REQUEST_AUTO_DISPLAY(4)
}
