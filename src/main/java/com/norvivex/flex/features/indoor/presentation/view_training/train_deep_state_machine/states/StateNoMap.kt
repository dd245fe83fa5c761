/*
 * Initial step before a level is chosen: only a hint to select a level is shown, with no button,
 * markers or undo, taps ignored and training off.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState

class StateNoMap : TrainUiState {

    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.ih_select_level)

    override fun setPoint(x: Float, y: Float) {
    }

    /**
     * Empty even when goPrevState returns here from FIRST_WAITING with markers still stored.
     */
    override val pointMarkers: List<DrawMarker>
        get() = emptyList()

    override val undoBtnVisible: Boolean
        get() = false

    override fun shouldTrainingRun() = false
}
