/*
 * Sets up crash reporting for this module once per process. The first registerExceptionCollector
 * call builds the only instance, and its init hands the tracking collector a processor. That
 * processor accepts a crash only when a stack frame names a tangramconfig class, tags reports with
 * the version given at registration and adds no extra properties.
 */
package com.heytap.nearx.tangramconfig.stat

import android.content.Context
import com.heytap.nearx.track.IExceptionProcess
import com.heytap.nearx.track.TrackExceptionCollector
import com.heytap.nearx.visulization_assist.TrackSerializable

class TrackExceptionState private constructor(context: Context, version: String) {

    companion object {
        @Volatile
        var instance: TrackExceptionState? = null

        /**
         * Double-checked locking: the unlocked check skips the lock once an instance exists, and
         * the locked check stops two racing threads from both constructing one. Later calls with a
         * different context or version are ignored.
         */
        fun registerExceptionCollector(context: Context, version: String) {
            if (instance == null) {
                synchronized(TrackExceptionState::class) {
                    if (instance == null) {
                        instance = TrackExceptionState(context, version)
                    }
                }
            }
        }
    }

    val version: String = version
    val context: Context = context

    init {
        TrackExceptionCollector.get(context, 20246).setExceptionProcess(object : IExceptionProcess {
            // Only report crashes whose stack passes through tangramconfig classes
            override fun filter(t: Thread?, e: Throwable?): Boolean {
                if (e != null) {
                    val frames = e.stackTrace
                    // Only this throwable's own frames are scanned, so a tangramconfig frame that
                    // appears only in a cause is not reported.
                    for (frame in frames) {
                        val name = frame.className
                        if (name.contains("tangramconfig")) {
                            return true
                        }
                    }
                }
                // A null throwable, or a stack with no matching frame, is rejected.
                return false
            }

            override fun getModuleVersion(): String {
                return version
            }

            override fun getKvProperties(): TrackSerializable? {
                return null
            }
        })
    }

}
