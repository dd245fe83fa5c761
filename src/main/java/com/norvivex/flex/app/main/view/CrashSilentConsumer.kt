/*
 * An RxJava error consumer that passes every Throwable it gets to CrashSilentHandler.
 */
package com.norvivex.flex.app.main.view

import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

object CrashSilentConsumer : Consumer<Throwable> {
    override fun accept(e: Throwable) {
        CrashSilentHandler(e)
    }
}
