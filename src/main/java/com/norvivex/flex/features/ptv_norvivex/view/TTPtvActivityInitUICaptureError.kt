/*
 * Serves as an RxJava error Consumer whose accept does nothing.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import io.reactivex.functions.Consumer

object TTPtvActivityInitUICaptureError : Consumer<Throwable> {
    override fun accept(e: Throwable) {
    }
}
