/*
 * Wraps a UserLocatingCase as a no-argument Kotlin function that calls its clearErrorState each
 * time it is invoked.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.presentation.interfaces.UserLocatingCase

class ClearErrorStateAction(
    private val ulc: UserLocatingCase
)
    : () -> Unit {

    override fun invoke() {
        ulc.clearErrorState()
    }
}
