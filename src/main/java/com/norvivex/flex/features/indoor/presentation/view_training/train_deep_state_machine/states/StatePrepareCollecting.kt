/*
 * Step between picking points and collecting: it shows the start-collecting button and undo, hides
 * the hint, lists the shared markers and ignores taps.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainingStateMachine

class StatePrepareCollecting(
    private val markers: MutableMap<TrainingStateMachine.StateType, DrawMarker>
) : TrainUiState {

    override val actionBtnState: TextElementState
        get() = TextElementState(true, R.string.start_collecting_data)

    override val textHintState: TextElementState
        get() = TextElementState(false)

    override fun setPoint(x: Float, y: Float) {
    }

    override val pointMarkers: List<DrawMarker>
        get() = markers.values.toList()

    /**
     * Undo matters here because goPrevState returns to SECOND_WAITING, whose onEnterState makes
     * the end marker editable again.
     */
    override val undoBtnVisible: Boolean
        get() = true

    override fun shouldTrainingRun() = false
}
