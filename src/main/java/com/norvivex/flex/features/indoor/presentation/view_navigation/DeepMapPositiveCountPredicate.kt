/*
 * Stateless predicate that passes only counts above zero: 1 passes, while 0 and -3 fail.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import io.reactivex.functions.Predicate

object DeepMapPositiveCountPredicate
    : Predicate<Int> {

    override fun test(it: Int): Boolean {
        return it > 0
    }
}
