/*
 * Singleton Consumer of Throwable that calls CrashSilentHandler with each error it receives,
 * keeping no state between calls.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.utils.CrashSilentHandler

import io.reactivex.functions.Consumer

object BindDeepMapViewErrorConsumer8
    : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        CrashSilentHandler(e)
    }
}
