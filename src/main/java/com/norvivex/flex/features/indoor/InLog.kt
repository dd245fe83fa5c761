/*
 * Writes debug messages and exceptions to Logcat under one tag, and also prints exceptions with
 * their stack trace to stderr.
 */
package com.norvivex.flex.features.indoor

import android.util.Log

object InLog {
    const val TAG = "IndoorLog"
    fun log(message: String) {
        Log.d(TAG, message)
    }

    fun log(exception: Throwable) {
        val message = exception.message
        exception.printStackTrace()

        Log.d(TAG, "$message\n>>>>>${Log.getStackTraceString(exception)}")
    }
}
