/*
 * Error consumer for the ping interval; it only prints the stack trace.
 */
package com.norvivex.flex.features.individual_call.sip

import io.reactivex.functions.Consumer

internal object PingErrorLogger: Consumer<Throwable> {
    override fun accept(t: Throwable) {
        t.printStackTrace()
    }
}
