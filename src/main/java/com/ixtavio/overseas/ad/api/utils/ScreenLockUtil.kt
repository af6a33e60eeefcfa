/*
 * Reads whether the keyguard is locked and asks the system to dismiss it, reporting the outcome
 * through a Boolean callback.
 */
package com.ixtavio.overseas.ad.api.utils

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context

object ScreenLockUtil {

    @JvmStatic
    fun isScreenLock(context: Context): Boolean =
        (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Asks the system to dismiss the keyguard; that needs an Activity, so any other context
     * answers false.
     */
    @JvmStatic
    fun unlockScreen(context: Context, callback: (Boolean) -> Unit) {
        // The check comes first, so a non-Activity context calls back false at once and never
        // reaches the KeyguardManager.
        if (context !is Activity) {
            callback(false)
            return
        }
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // Each outcome calls back exactly once, and only success gives true, so the caller cannot
        // tell an error from a user cancel.
        km.requestDismissKeyguard(context, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() = callback(true)
            override fun onDismissError() = callback(false)
            override fun onDismissCancelled() = callback(false)
        })
    }
}
