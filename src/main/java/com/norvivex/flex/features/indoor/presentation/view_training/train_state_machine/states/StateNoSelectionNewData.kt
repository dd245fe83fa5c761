/*
 * No point chosen while haveNewData reported true: the visible action button carries the send-data
 * label, points can still be picked and undo is hidden. goNextState from here goes to
 * SENDING_DATA, not to POINT_SELECTED.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.TrainUiState

class StateNoSelectionNewData : TrainUiState {
    override val actionBtnState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_btn_send_data)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.indoor_training_hint_select_or_send_data)

    override fun canSelectPoint() = true

    override val undoBtnVisible: Boolean
        get() = false

    override fun pointSelected() = false
}
