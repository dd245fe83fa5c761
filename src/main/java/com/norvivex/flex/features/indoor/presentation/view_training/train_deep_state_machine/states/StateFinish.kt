/*
 * Last step, which hides the button, hint, markers and undo, ignores taps and does not run
 * training; goNextState stays here.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState

class StateFinish : TrainUiState {

    override val actionBtnState: TextElementState
        get() = TextElementState(false)

    override val textHintState: TextElementState
        get() = TextElementState(false)

    override fun setPoint(x: Float, y: Float) {
    }

    /**
     * Empty even though the shared map is not cleared on arriving here, so no markers are drawn.
     */
    override val pointMarkers: List<DrawMarker>
        get() = emptyList()

    override val undoBtnVisible: Boolean
        get() = false

    override fun shouldTrainingRun() = false
}
