/*
 * Queues Runnables on a single Handler bound to the main Looper. They run later, in posting order,
 * even when posted from the main thread. The Handler is built on first use.
 */
package com.ixtavio.overseas.ad.cmn.base.manager

import android.os.Handler
import android.os.Looper

/** Posts work to the main thread. */
class MainHandlerManager private constructor() {
    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun postRunnable(runnable: Runnable) {
        handler.post(runnable)
    }

    companion object {
        private val instance = MainHandlerManager()

        @JvmStatic
        fun getInstance(): MainHandlerManager = instance
    }
}
