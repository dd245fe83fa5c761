/*
 * Adapts a Kotlin (Any) -> Any lambda to an RxJava Function, returning the lambda's result as the
 * mapped value.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import io.reactivex.functions.Function

class FunctionSamAdapter(
    private val function: (Any) -> Any
) : Function<Any, Any> {

    override fun apply(it: Any): Any {
        return function(it)
    }
}
