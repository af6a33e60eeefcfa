/*
 * Each method builds an ACTION_VIEW or launch intent with FLAG_ACTIVITY_NEW_TASK and starts it.
 * Any exception, such as no activity able to handle the intent, becomes false.
 */
package com.ixtavio.overseas.ad.api.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.ixtavio.ad.overseas.base.utils.ContextHelper
import com.ixtavio.overseas.ad.api.delegate.AdUrlType

/**
 * Opens URLs and apps with intents; each answers whether the activity was started.
 */
object ActionUtils {
    private const val TAG = "ActionUtils"

    /** Opens the URL in the device browser. */
    @JvmStatic
    fun executeBrowserWeb(url: String?, urlType: AdUrlType, callback: (urlType: AdUrlType, isSuccess: Boolean) -> Unit) {
        // The result goes to the callback rather than back to the caller, paired with the urlType
        // passed in.
        val isSuccess = try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url ?: ""))
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Uses the stored application context. Before init has stored one, the !! throws and
            // the catch reports false.
            ContextHelper.getAppContext()!!.startActivity(intent)
            true
        } catch (e: Exception) {
            AdLogUtils.w(TAG, "executeBrowserWeb $url", e)
            false
        }
        callback(urlType, isSuccess)
    }

    @JvmStatic
    fun executeDeepLink(context: Context, url: String): Boolean = try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: Exception) {
        AdLogUtils.w(TAG, "executeDeepLink $url", e)
        false
    }

    /** Starts the app's launcher activity. */
    @JvmStatic
    fun executeAppHome(context: Context, pkg: String?): Boolean = try {
        // A null pkg becomes empty; getLaunchIntentForPackage returns null for an unknown package
        // or one with no launcher activity.
        val intent = context.packageManager.getLaunchIntentForPackage(pkg ?: "")
        // True only when a launch intent exists and startActivity returned; with no intent the
        // answer is false and nothing throws.
        intent?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } != null
    } catch (e: Exception) {
        AdLogUtils.w(TAG, "executeAppHome $pkg", e)
        false
    }
}
