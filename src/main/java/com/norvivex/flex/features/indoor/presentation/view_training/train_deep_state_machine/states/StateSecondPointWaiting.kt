/*
 * Step where the user picks an end point next to the start marker. Taps store an unfixed marker
 * under SECOND_WAITING, and the button appears once one exists. Entering and exiting switch that
 * marker between the unfixed and end-point types.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.StateTransitionHandler
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainingStateMachine

class StateSecondPointWaiting(
    private val markers: MutableMap<TrainingStateMachine.StateType, DrawMarker>
) : TrainUiState,
    StateTransitionHandler {

    override val actionBtnState: TextElementState
        get() = TextElementState(
            markers[TrainingStateMachine.StateType.SECOND_WAITING] != null,
            R.string.set_point
        )

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.select_end_position)

    override fun setPoint(x: Float, y: Float) {
        val marker = DrawMarker(
            x, y, "",
            DrawMarker.Type.TRAIN_NOT_FIXED_POINT,
            0, true
        )
        // The map is not cleared, so the start marker stays and only an earlier end point is
        // replaced.
        markers[TrainingStateMachine.StateType.SECOND_WAITING] = marker
    }

    override val pointMarkers: List<DrawMarker>
        get() = markers.values.toList()

    override fun onEnterState() {
        // On return from PREPARE_COLLECT the fixed end marker becomes unfixed; with no end marker
        // nothing changes.
        val marker = markers[TrainingStateMachine.StateType.SECOND_WAITING]
        marker?.type = DrawMarker.Type.TRAIN_NOT_FIXED_POINT
    }

    override fun onExitState() {
        val marker = markers[TrainingStateMachine.StateType.SECOND_WAITING]
        // PREPARE_COLLECT and COLLECTING list this object, so they draw it with the end-point
        // type.
        marker?.type = DrawMarker.Type.TRAIN_END_POINT
    }

    override val undoBtnVisible: Boolean
        get() = true

    override fun shouldTrainingRun() = false
}
