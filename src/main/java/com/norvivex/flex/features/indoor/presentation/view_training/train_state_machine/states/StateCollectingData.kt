/*
 * Active collection stage: the action button is hidden and disabled, the hint shows, undo stays
 * visible and point selection is blocked. isWaitingForEnoughPoints and shouldTrainingRun report
 * true; the machine moves on to COLLECTED_ENOUGH_DATA only when goNextState is called.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

/**
 * Presentation layer state - Collecting training data.
 */
class StateCollectingData : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_collecting)

    override fun canSelectPoint() = false

    override val undoBtnVisible: Boolean
        get() = true

    override fun isActionButtonEnabled() = false

    override fun isWaitingForEnoughPoints() = true

    override fun pointSelected() = true

    override fun shouldTrainingRun() = true
}
