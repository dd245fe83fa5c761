package com.norvivex.flex.common.log

import android.util.Log

/**
 * The app's log, under one tag: each message is built by its lambda at the call.
 */
object Logger {

    private const val TAG = "Flex"

    fun v(msg: () -> String) = log(Log.VERBOSE, msg)

    fun d(msg: () -> String) = log(Log.DEBUG, msg)

    fun i(msg: () -> String) = log(Log.INFO, msg)

    fun w(msg: () -> String) = log(Log.WARN, msg)

    fun e(msg: () -> String) = log(Log.ERROR, msg)

    private fun log(priority: Int, msg: () -> String) {
        Log.println(priority, TAG, msg())
    }
}
