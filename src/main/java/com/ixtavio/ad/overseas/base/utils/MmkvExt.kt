/*
 * Opens the common base's MMKV store under a fixed id.
 */
package com.ixtavio.ad.overseas.base.utils

import com.tencent.mmkv.MMKV

private const val MMKV_ID = "ad_overseas_base"

/**
 * The common base's MMKV store, or null when it cannot be opened (no app context yet, or MMKV
 * fails to load).
 */
internal fun createMmkv(): MMKV? {
    // MMKV is initialised on every call before the store is opened. Any Throwable is logged and
    // turned into null.
    return try {
        MMKV.initialize(ContextHelper.getAppContext()!!)
        MMKV.mmkvWithID(MMKV_ID)
    } catch (e: Throwable) {
        CmnLogUtils.e("IdUtil", "createMmkv", e)
        null
    }
}
