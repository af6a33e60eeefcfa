/*
 * Thread and collection checks. A thread with no Looper counts as a background thread, and a null
 * list counts as empty.
 */
package com.ixtavio.ad.overseas.base.utils

import android.os.Looper

object CheckUtils {
    @JvmStatic
    fun isOnMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    @JvmStatic
    fun isOnBackgroundThread(): Boolean = !isOnMainThread()

    @JvmStatic
    fun isListEmpty(list: Collection<*>?): Boolean = list == null || list.isEmpty()
}
