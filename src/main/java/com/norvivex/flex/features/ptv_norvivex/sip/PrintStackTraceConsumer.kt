/*
 * Rx error consumer that only prints the throwable's stack trace.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import io.reactivex.functions.Consumer

object PrintStackTraceConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
