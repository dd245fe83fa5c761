/*
 * An RxJava Throwable consumer that hands each error it receives to CrashSilentHandler.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

object CrashSilentCallbackConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashSilentHandler(e)
    }
}
