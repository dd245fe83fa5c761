/*
 * Adapts an (Any) -> Any lambda to an RxJava Predicate by casting its result to Boolean; a
 * non-Boolean result throws ClassCastException.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import io.reactivex.functions.Predicate

class PredicateSamAdapter(
    private val function: (Any) -> Any
) : Predicate<Any> {

    override fun test(it: Any): Boolean {
        return function(it) as Boolean
    }
}
