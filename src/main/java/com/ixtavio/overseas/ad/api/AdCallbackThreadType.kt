/*
 * Two choices: the main thread or the caller's own thread.
 */
package com.ixtavio.overseas.ad.api

/** The thread a loader answers its listener on. */
enum class AdCallbackThreadType {
    THREAD_MAIN,
    THREAD_CURRENT
}
