/*
 * Runs a Runnable inline when CheckUtils reports a background thread, otherwise hands it to the
 * biz or IO pool of ThreadPoolTool.
 */
package com.ixtavio.ad.overseas.base.utils

import com.ixtavio.ad.overseas.base.cmn.tp.ThreadPoolTool

object ThreadExtUtils {

    const val TAG = "ThreadExtUtils"

    fun execBizTask(action: Runnable) {
        if (CheckUtils.isOnBackgroundThread()) {
            CmnLogUtils.d(TAG, "executeBizTask isOnBackgroundThread run task")
            // Runs synchronously here, so the caller waits until the task finishes.
            action.run()
        } else {
            CmnLogUtils.d(TAG, "executeBizTask is not OnBackgroundThread run task")
            ThreadPoolTool.executeBizTask(action)
        }
    }

    fun execIoTask(action: Runnable) {
        if (CheckUtils.isOnBackgroundThread()) {
            CmnLogUtils.d(TAG, "executeBizTask isOnBackgroundThread run task")
            action.run()
        } else {
            ThreadPoolTool.executeIOTask(action)
        }
    }
}
