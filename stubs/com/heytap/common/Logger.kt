// Stand-in for the common library's Logger: hands each line on to android.util.Log.
package com.heytap.common

import android.util.Log

class Logger {
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }
}
