/*
 * A strategy must implement onCtaClick. The progress methods default to no-ops that ignore their
 * package and callback, even null ones, so a strategy overrides them only when it tracks download
 * states.
 */
package com.ixtavio.overseas.ad.biz.mix.interapi.action

import android.content.Context
import com.ixtavio.overseas.ad.api.IAdData

/**
 * What a click on a template ad's CTA does, and where its download states come from. Strategies
 * without download states leave the progress callbacks unused.
 */
interface ActionStrategy {
    /** [status] is the last download state the CTA got. */
    fun onCtaClick(context: Context, status: Int, adData: IAdData)

    /**
     * The default ignores both arguments, so registering with a strategy that has no download
     * states never delivers a state.
     */
    fun registerProgressCallback(pkg: String?, callback: ProgressCallback?) {}

    fun unregisterProgressCallback(pkg: String?, callback: ProgressCallback?) {}

    /** Starts delivering states, beginning with the current one. */
    fun resumeProgressCallback(pkg: String?, callback: ProgressCallback?) {}

    fun pauseProgressCallback(pkg: String?, callback: ProgressCallback?) {}
}
