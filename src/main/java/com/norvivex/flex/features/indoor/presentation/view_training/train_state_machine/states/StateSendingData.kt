/*
 * Stage while data is sent: the action button is hidden while the sending hint and undo show. It
 * is the only state whose isSendingData is true, and pointSelected is true as well. goNextState
 * ignores it, so goPrevState, reset or selectStateByName must move the machine on.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

/**
 * Presentation layer state - Sending training data.
 * Point selection is disabled in this state.
 */
class StateSendingData : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_sending_data)

    override fun canSelectPoint() = false

    override val undoBtnVisible: Boolean
        get() = true

    override fun isSendingData() = true

    override fun pointSelected() = true
}
