/*
 * Runs a block while holding the lock, logging instead of rethrowing any exception from the block
 * or from unlock.
 */
package com.ixtavio.ad.overseas.base.utils

import java.util.concurrent.locks.Lock

internal fun Lock.safeUse(block: () -> Unit) {
    try {
        lock()
        block()
    } catch (e: Exception) {
        CmnLogUtils.e("LockExt", "safeUse error", e)
    } finally {
        try {
            unlock()
        } catch (e: Exception) {
            CmnLogUtils.e("LockExt", "safeUse unlock error", e)
        }
    }
}
