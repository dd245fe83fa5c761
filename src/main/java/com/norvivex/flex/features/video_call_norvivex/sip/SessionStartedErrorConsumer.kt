/*
 * An RxJava Consumer that handles any Throwable only by printing its stack trace.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import io.reactivex.functions.Consumer

object SessionStartedErrorConsumer: Consumer<Throwable> {
    override fun accept(e: Throwable) {
        e.printStackTrace()
    }
}
