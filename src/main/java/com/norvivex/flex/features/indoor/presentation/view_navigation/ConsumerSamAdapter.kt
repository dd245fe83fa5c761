/*
 * Adapts a Kotlin (Any) -> Any lambda to an RxJava Consumer, discarding whatever the lambda
 * returns.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import io.reactivex.functions.Consumer

class ConsumerSamAdapter(
    private val function: (Any) -> Any
) : Consumer<Any> {

    override fun accept(it: Any) {
        function(it)
    }
}
