/*
 * A single-method callback through which ConnectedActionStrategy forwards MarketDownloadService
 * state changes.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

/** Hears an app's download states: status as the app market sends it, id its result code, progress 0..100. */
fun interface ProgressCallback {
    fun onProgress(status: Int, id: Int, progress: Float)
}
