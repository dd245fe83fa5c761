/*
 * Error consumer for the ping interval subscription; it only prints the stack trace.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

internal object PingErrorConsumer : io.reactivex.functions.Consumer<Throwable> {
    override fun accept(it: Throwable) {
        it.printStackTrace()
    }
}
