/*
 * Result callback: callback on success, or onFailed with the error and a fallback result.
 */
package com.heytap.nearx.tangramconfig.kit

interface DataCallback<T> {
    fun callback(result: T)

    fun onFailed(e: Throwable, result: T)
}
