/*
 * Stage after enough data has been collected: the action button and hint are shown, undo is
 * visible and point selection is off. shouldTrainingRun stays true, as in COLLECTING_DATA, until
 * goNextState leaves this state; each getter read builds a new TextElementState.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

/**
 * Presentation layer state - Enough training data has been collected.
 */
class StateCollectedEnoughData : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_btn_collected)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_collected)

    override fun canSelectPoint() = false

    override val undoBtnVisible: Boolean
        get() = true

    override fun pointSelected() = true

    override fun shouldTrainingRun() = true
}
