/*
 * Shares one Context across the SDK. Setting it keeps the application context when there is one,
 * so a passed Activity is not retained, and null clears it.
 */
package com.ixtavio.ad.overseas.base.utils

import android.content.Context

/**
 * Holds the application context that the SDK's parts share.
 */
object ContextHelper {
    @Volatile
    private var appContext: Context? = null

    @JvmStatic
    fun getAppContext(): Context? = appContext

    @JvmStatic
    fun setAppContext(context: Context?) {
        appContext = context?.applicationContext ?: context
    }
}
