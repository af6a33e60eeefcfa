package com.ixtavio.overseas.ad.biz.mix.api.utils

import android.content.Context
import com.ixtavio.overseas.ad.api.IAdEntity
import com.ixtavio.overseas.ad.api.IDownloadResultCallback
import com.ixtavio.overseas.ad.api.delegate.IMixAdActionTemplateDelegate

/**
 * Binds the click context so a later download result can be forwarded; unlock is fixed at
 * construction, while isSuccess arrives with each result.
 */
internal class OppoMarketDownloadResultCallback(
    private val area: String,
    private val entity: IAdEntity,
    private val urls: Pair<String, String?>,
    private val logMsg: String,
    private val delegate: IMixAdActionTemplateDelegate,
    private val context: Context,
    private val unlock: Boolean
) : IDownloadResultCallback {

    override fun onResult(isSuccess: Boolean) {
        MixAdClickActionUtil.onOppoMarketDownloadResult(area, entity, urls, logMsg, delegate, context, unlock, isSuccess)
    }

}
