/*
 * Optional hooks a state runs when the machine leaves or enters it.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine

interface StateTransitionHandler {
    fun onEnterState()
    fun onExitState()
}
