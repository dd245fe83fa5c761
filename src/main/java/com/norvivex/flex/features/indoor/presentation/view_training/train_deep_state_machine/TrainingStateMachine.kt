/*
 * Moves the training screen through six ordered steps, holding one state object per step and the
 * current type in an atomic reference. All point-related states share one concurrent marker map,
 * so markers set in one step are listed by later ones. Moves by ordinal go through goStep, which
 * runs exit and entry hooks around the type change and then reports the new state.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine

import com.norvivex.flex.features.indoor.presentation.DrawMarker
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateCollecting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateFinish
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateFirstPointWaiting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateNoMap
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StatePrepareCollecting
import com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine.states.StateSecondPointWaiting
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * State machine for the training process
 */
class TrainingStateMachine(
    val onStateChanged: (TrainUiState) -> Unit
) {
    /**
     * Shared by reference with four of the states; keyed by the step that stored the marker.
     */
    val markers = ConcurrentHashMap<StateType, DrawMarker>()
    val currentStateType: AtomicReference<StateType> = AtomicReference(StateType.NO_MAP)

    /**
     * Declaration order is the step order, since goNextState and goPrevState move by ordinal.
     */
    enum class StateType {
        NO_MAP, FIRST_WAITING, SECOND_WAITING, PREPARE_COLLECT, COLLECTING, FINISH
    }

    private val stateTypesMap: Map<StateType, TrainUiState> = mapOf(
        Pair(StateType.NO_MAP, StateNoMap()),
        Pair(StateType.FIRST_WAITING, StateFirstPointWaiting(markers)),
        Pair(StateType.SECOND_WAITING, StateSecondPointWaiting(markers)),
        Pair(StateType.PREPARE_COLLECT, StatePrepareCollecting(markers)),
        Pair(StateType.COLLECTING, StateCollecting(markers)),
        Pair(StateType.FINISH, StateFinish())
    )

    fun goNextState() {
        val currentStateOrdinal = currentStateType.get().ordinal
        // From FINISH (ordinal 5), 6 equals size, so the machine stays on FINISH but still
        // notifies.
        val nextStateOrdinal = currentStateOrdinal + 1
        goStep(
            StateType.values()[
                if (nextStateOrdinal != StateType.values().size) nextStateOrdinal
                else currentStateOrdinal
            ]
        )
    }

    fun goPrevState() {
        val currentStateOrdinal = currentStateType.get().ordinal
        // From NO_MAP, -1 is clamped to 0, so the machine stays on NO_MAP.
        val nextStateOrdinal = currentStateOrdinal - 1
        goStep(
            StateType.values()[
                if (nextStateOrdinal < 0) 0
                else nextStateOrdinal
            ]
        )
    }

    private fun goStep(newStepType: StateType) {
        val oldState = getState()
        if (oldState is StateTransitionHandler)
            oldState.onExitState()

        val newState = stateTypesMap[newStepType]

        // Set after onExitState, so the exit hook runs while getState still returns the old state.
        currentStateType.set(newStepType)

        if (newState is StateTransitionHandler)
            newState.onEnterState()

        onStateChanged(getState())
    }

    fun reset() {
        // Drops every marker; no exit hook runs for the state being left.
        markers.clear()
        currentStateType.set(StateType.NO_MAP)
        onStateChanged(getState())
    }

    fun selectStateByName(state: StateType) {
        // Skips onExitState and onEnterState, so marker types are left as they are.
        currentStateType.set(state)
        onStateChanged(getState())
    }

    /**
     * Throws only if a StateType has no entry in stateTypesMap.
     */
    fun getState(): TrainUiState =
        stateTypesMap[currentStateType.get()]
            ?: throw IllegalStateException("Train state should not be NULL")
}
