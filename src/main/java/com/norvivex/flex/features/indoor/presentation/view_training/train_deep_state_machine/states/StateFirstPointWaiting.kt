/*
 * Step where the user picks a start point: each tap replaces the whole shared map with one unfixed
 * marker under FIRST_WAITING. The button appears once a point exists. Entering keeps only that
 * marker, and exiting turns it into the start point.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.StateTransitionHandler
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TextElementState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainUiState
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.TrainingStateMachine

class StateFirstPointWaiting(
    private val markers: MutableMap<TrainingStateMachine.StateType, DrawMarker>
) : TrainUiState,
    StateTransitionHandler {

    /**
     * Hidden until a tap has stored a marker.
     */
    override val actionBtnState: TextElementState
        get() = TextElementState(
            markers[TrainingStateMachine.StateType.FIRST_WAITING] != null,
            R.string.set_point
        )

    override val textHintState: TextElementState
        get() = TextElementState(true, R.string.select_start)

    override fun setPoint(x: Float, y: Float) {
        // Clears every key, not just FIRST_WAITING, so only the new point remains.
        markers.clear()
        val marker = DrawMarker(
            x, y, "",
            DrawMarker.Type.TRAIN_NOT_FIXED_POINT,
            0, true
        )
        markers[TrainingStateMachine.StateType.FIRST_WAITING] = marker
    }

    override val pointMarkers: List<DrawMarker>
        get() = markers.values.toList()

    override fun onEnterState() {
        // On return from SECOND_WAITING via goPrevState, the end marker is dropped and the start
        // marker becomes unfixed again.
        val oldMarker = markers[TrainingStateMachine.StateType.FIRST_WAITING]
        oldMarker?.type = DrawMarker.Type.TRAIN_NOT_FIXED_POINT
        markers.clear()
        oldMarker?.let {
            markers[TrainingStateMachine.StateType.FIRST_WAITING] = it
        }
    }

    override fun onExitState() {
        val marker = markers[TrainingStateMachine.StateType.FIRST_WAITING]
        // Later states list this same object, so they draw it with the start type.
        marker?.type = DrawMarker.Type.TRAIN_START_POINT
    }

    override val undoBtnVisible: Boolean
        get() = false

    override fun shouldTrainingRun() = false
}
