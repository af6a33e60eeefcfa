/*
 * Records, process-wide, that init has started and which ad server base URL it was given.
 */
package com.ixtavio.overseas.ad.api

/**
 * The SDK's start state: whether init has run, and the ad server it was pointed at.
 */
object AdInitCallbacks {
    @Volatile
    private var hasStartInit = false

    /** Base URL of the ad server (strategy, ads and pictures), a setting given at init. */
    @Volatile
    private var adServerUrl: String? = null

    @JvmStatic
    fun getHasStartInit(): Boolean = hasStartInit

    @JvmStatic
    fun getAdServerUrl(): String? = adServerUrl

    @JvmStatic
    fun onStartInit(adServerUrl: String?) {
        // Trailing slashes are trimmed, so base/ and base// both become base, and null stays null.
        // The URL is written before the flag, so a reader that sees the flag also sees the URL.
        this.adServerUrl = adServerUrl?.trimEnd('/')
        hasStartInit = true
    }
}
