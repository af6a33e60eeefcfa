/*
 * Starts the SDK in a fixed order: store the context globally, set up AppManager with it, then
 * pass the server address to the start callbacks.
 */
package com.ixtavio.overseas.ad.api

import android.content.Context
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.cmn.base.AppManager

/**
 * The SDK's start: the app calls init once with its context and the ad server's address (a setting)
 * before loading ads.
 */
object OverseasAdSdk {
    @JvmStatic
    fun init(context: Context, adServerUrl: String) {
        // Keeps the application context when there is one, and otherwise the given context.
        val appContext = context.applicationContext ?: context
        ContextHelper.setAppContext(appContext)
        AppManager.getInstance().init(appContext)
        AdInitCallbacks.onStartInit(adServerUrl)
    }
}
