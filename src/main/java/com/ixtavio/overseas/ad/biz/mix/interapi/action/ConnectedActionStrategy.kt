/*
 * Drives a CTA from MarketDownloadService states. onCtaClick turns the current status into pause,
 * download or a plain click, and the progress methods wire ProgressCallbacks to the service's
 * state events. Call registerProgressCallback first. After that, resumeProgressCallback and
 * pauseProgressCallback attach and detach the stored listener as often as needed, and
 * unregisterProgressCallback detaches it and forgets it.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

import android.content.Context
import com.heytap.ad.show.gateway.overseas.ActionArea
import com.heytap.market.download.MarketDownloadService
import com.ixtavio.overseas.ad.api.IAdData
import com.ixtavio.overseas.ad.biz.mix.api.utils.MixAdClickActionUtil
import java.util.concurrent.ConcurrentHashMap

/**
 * The CTA drives the app market's download service: download, pause, continue, and open once
 * installed; the service's states reach the progress callbacks while they are resumed.
 */
class ConnectedActionStrategy(adData: IAdData, private val needCheckScreenLock: Boolean) : ActionStrategy {
    /**
     * One StateListener per callback, created at registration, so that addListener and
     * removeListener are given the very same object.
     */
    private val listeners = ConcurrentHashMap<ProgressCallback, MarketDownloadService.StateListener>()

    override fun onCtaClick(context: Context, status: Int, adData: IAdData) {
        // An ad without a package ignores the click.
        val pkg = adData.pkg ?: return
        // Downloading pauses and installed opens through a plain click with no delegate. Status 3
        // and installing do nothing. Every other status starts or continues the download.
        when (status) {
            MarketDownloadService.STATE_DOWNLOADING -> MarketDownloadService.pause(pkg)
            MarketDownloadService.STATE_INSTALLED ->
                MixAdClickActionUtil.onMixAdClick(context, ActionArea.ACTION_AREA_CTA, adData, null, needCheckScreenLock)
            3, MarketDownloadService.STATE_INSTALLING -> Unit
            else -> MarketDownloadService.download(context, pkg)
        }
    }

    override fun registerProgressCallback(pkg: String?, callback: ProgressCallback?) {
        if (pkg == null || callback == null) return
        // Registering only stores the wrapper, and no states arrive until resumeProgressCallback.
        // The wrapper drops the first value and forwards state, code and percent.
        listeners[callback] = MarketDownloadService.StateListener { _, state, code, percent -> callback.onProgress(state, code, percent) }
    }

    override fun unregisterProgressCallback(pkg: String?, callback: ProgressCallback?) {
        // Detaching runs before the map entry is removed, because pauseProgressCallback looks the
        // listener up in the map.
        pauseProgressCallback(pkg, callback)
        callback?.let { listeners.remove(it) }
    }

    override fun resumeProgressCallback(pkg: String?, callback: ProgressCallback?) {
        // Nothing happens for a null or unregistered callback, or for a null package.
        val listener = callback?.let { listeners[it] } ?: return
        MarketDownloadService.addListener(pkg ?: return, listener)
    }

    override fun pauseProgressCallback(pkg: String?, callback: ProgressCallback?) {
        val listener = callback?.let { listeners[it] } ?: return
        MarketDownloadService.removeListener(pkg ?: return, listener)
    }
}
