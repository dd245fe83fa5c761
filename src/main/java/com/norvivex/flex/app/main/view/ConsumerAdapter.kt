/*
 * Adapts a lambda to RxJava's Consumer, forwarding every value, null included.
 */
package com.norvivex.flex.app.main.view

import io.reactivex.functions.Consumer

class ConsumerAdapter(private val function: (t: Any?) -> Unit) : Consumer<Any?> {

    override fun accept(t: Any?) {
        function(t)
    }

}
