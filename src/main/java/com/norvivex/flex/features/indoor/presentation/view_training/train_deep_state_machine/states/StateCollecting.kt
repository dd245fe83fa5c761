/*
 * Step where training runs: it shows the finish button and a hint to move slowly, lists the shared
 * markers unchanged and hides undo.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainingStateMachine

class StateCollecting(
    private val markers: MutableMap<TrainingStateMachine.StateType, DrawMarker>
) : TrainUiState {

    override val actionBtnState: TextElementState
        get() = TextElementState(true, R.string.finish_collecting_data)

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.slowly_move_to_next_point)

    /**
     * Taps are ignored while collecting.
     */
    override fun setPoint(x: Float, y: Float) {
    }

    override val pointMarkers: List<DrawMarker>
        get() = markers.values.toList()

    override val undoBtnVisible: Boolean
        get() = false

    /**
     * The only state whose shouldTrainingRun returns true.
     */
    override fun shouldTrainingRun() = true
}
