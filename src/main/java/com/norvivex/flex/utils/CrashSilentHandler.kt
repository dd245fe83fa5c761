/*
 * Logs a throwable when constructed: to Crashlytics if Utils.USE_CRASHLYTICS is set, then as a
 * stack trace.
 */
package com.norvivex.flex.utils

import com.crashlytics.android.Crashlytics

class CrashSilentHandler(e: Throwable) {
    init {
        if(Utils.USE_CRASHLYTICS) {
            Crashlytics.logException(e)
        }
        e.printStackTrace()
    }
}
