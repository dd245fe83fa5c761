/*
 * Adapts a plain Kotlin function into an RxJava Consumer, forwarding every value unchanged.
 */
package com.norvivex.flex.features.ptv_norvivex.view

import io.reactivex.functions.Consumer

class TTPtvActivityConsumer(val function: (Any?) -> Unit) : Consumer<Any> {
    override fun accept(value: Any?) {
        function.invoke(value)
    }
}
