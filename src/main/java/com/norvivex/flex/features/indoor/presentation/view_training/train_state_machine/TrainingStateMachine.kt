/*
 * Moves the indoor training screen through seven states, storing the current one as an enum and
 * mapping each enum to one fixed TrainUiState object. Callers step with goNextState and
 * goPrevState, jump with reset or selectStateByName, and read the active object with getState.
 * Every change stores the new enum first and then calls onStateChanged with the matching object,
 * so listeners always see the state already set. Branches that return to the no-selection states
 * ask haveNewData each time to choose between the no-data and new-data variants.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine

import com.norvivex.flex.features.indoor.InLog
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateCollectedEnoughData
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateCollectingData
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateNoMap
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateNoSelectionNewData
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateNoSelectionNoData
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StatePointSelected
import com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine.states.StateSendingData

import java.util.concurrent.atomic.AtomicReference

class TrainingStateMachine {
    /**
     * Called synchronously after every change, even when the new state equals the old one.
     */
    val onStateChanged: (TrainUiState) -> Unit
    /**
     * Invoked only when goNextState leaves COLLECTED_ENOUGH_DATA, and before haveNewData is
     * queried for the next state.
     */
    val onFinishCollectingData: () -> Unit
    enum class StateType { NO_MAP, NO_SELECTION_NO_DATA, NO_SELECTION_NEW_DATA, POINT_SELECTED, COLLECTING_DATA, COLLECTED_ENOUGH_DATA, SENDING_DATA }
    /**
     * Starts at NO_MAP; only goStep, reset and selectStateByName write it, always with a non-null
     * value.
     */
    val currentStateType = AtomicReference(StateType.NO_MAP)

    /**
     * One instance per enum value, built once, so getState returns the same object for a given
     * state every time.
     */
    val stateTypesMap: Map<StateType, TrainUiState>
    val haveNewData: () -> Boolean
    constructor(
        onStateChanged: (TrainUiState) -> Unit,
        onFinishCollectingData: () -> Unit,
        haveNewData: () -> Boolean
    ) {
        this.onStateChanged = onStateChanged
        this.onFinishCollectingData = onFinishCollectingData
        this.haveNewData = haveNewData
        // All seven enum values are mapped; a new StateType without an entry here makes getState
        // throw once that state is set.
        stateTypesMap = mapOf(
            StateType.NO_MAP to StateNoMap(),
            StateType.NO_SELECTION_NO_DATA to StateNoSelectionNoData(),
            StateType.NO_SELECTION_NEW_DATA to StateNoSelectionNewData(),
            StateType.POINT_SELECTED to StatePointSelected(),
            StateType.COLLECTING_DATA to StateCollectingData(),
            StateType.COLLECTED_ENOUGH_DATA to StateCollectedEnoughData(),
            StateType.SENDING_DATA to StateSendingData()
        )
    }

    /**
     * Main flow: NO_MAP to a no-selection state, then NO_SELECTION_NO_DATA to POINT_SELECTED to
     * COLLECTING_DATA to COLLECTED_ENOUGH_DATA and back, or NO_SELECTION_NEW_DATA to SENDING_DATA.
     * Example: from COLLECTED_ENOUGH_DATA with haveNewData true, onFinishCollectingData runs, then
     * the state becomes NO_SELECTION_NEW_DATA.
     */
    fun goNextState() {
        InLog.log("TrainingStateMachine: goNextState from: " + currentStateType.get())

        val state = currentStateType.get() ?: throw IllegalStateException("State cannot be null")

        when (state) {
            StateType.NO_MAP -> {
                if (haveNewData()) {
                    goStep(StateType.NO_SELECTION_NEW_DATA)
                } else {
                    goStep(StateType.NO_SELECTION_NO_DATA)
                }
            }

            StateType.NO_SELECTION_NO_DATA -> goStep(StateType.POINT_SELECTED)
            StateType.NO_SELECTION_NEW_DATA -> goStep(StateType.SENDING_DATA)
            StateType.POINT_SELECTED -> goStep(StateType.COLLECTING_DATA)
            StateType.COLLECTING_DATA -> goStep(StateType.COLLECTED_ENOUGH_DATA)
            StateType.COLLECTED_ENOUGH_DATA -> {
                onFinishCollectingData()
                //Go back
                if (haveNewData()) {
                    goStep(StateType.NO_SELECTION_NEW_DATA)
                } else {
                    goStep(StateType.NO_SELECTION_NO_DATA)
                }
            }

            // SENDING_DATA has no forward step, and no callback fires here; only goPrevState,
            // reset or selectStateByName leave it.
            StateType.SENDING_DATA -> { /* Do nothing */
            }
        }
    }

    /**
     * Steps back one stage; from NO_MAP it neither changes the state nor notifies.
     */
    fun goPrevState() {
        InLog.log("TrainingStateMachine: goPrevState from: " + currentStateType.get())

        val state = currentStateType.get() ?: throw IllegalStateException("State cannot be null")

        when (state) {
            StateType.NO_MAP -> { /* Do nothing */
            }

            StateType.NO_SELECTION_NO_DATA -> goStep(StateType.NO_MAP)
            StateType.NO_SELECTION_NEW_DATA -> goStep(StateType.NO_MAP)
            StateType.POINT_SELECTED -> {
                if (haveNewData()) {
                    goStep(StateType.NO_SELECTION_NEW_DATA)
                } else {
                    goStep(StateType.NO_SELECTION_NO_DATA)
                }
            }

            StateType.COLLECTING_DATA -> goStep(StateType.POINT_SELECTED)
            // Stepping back from either collecting state skips onFinishCollectingData.
            StateType.COLLECTED_ENOUGH_DATA -> goStep(StateType.POINT_SELECTED)
            StateType.SENDING_DATA -> {
                if (haveNewData()) {
                    goStep(StateType.NO_SELECTION_NEW_DATA)
                } else {
                    goStep(StateType.NO_SELECTION_NO_DATA)
                }
            }
        }
    }

    /**
     * The set must come before onStateChanged because getState reads the stored enum.
     */
    private fun goStep(newStepType: StateType) {
        InLog.log("TrainingStateMachine: goStep from: " + currentStateType.get() + " to " + newStepType)

        currentStateType.set(newStepType)
        onStateChanged(getState())
    }

    /**
     * Returns to NO_MAP from any state and notifies even if already there.
     */
    fun reset() {
        InLog.log("TrainingStateMachine: reset from: " + currentStateType.get())

        currentStateType.set(StateType.NO_MAP)
        onStateChanged(getState())
    }

    /**
     * Programmatically select train state machine's state
     * @param state Desired state
     */
    fun selectStateByName(state: StateType) {
        InLog.log("TrainingStateMachine: selectStateByName from: " + currentStateType.get() + " to " + state)

        // Only NO_SELECTION_NO_DATA is redirected; every other value, NO_SELECTION_NEW_DATA
        // included, is stored as given whatever haveNewData returns.
        val desiredState = if (state == StateType.NO_SELECTION_NO_DATA) {
            //We can't select "NO_SELECTION_NO_DATA" state by default
            //if there is new data, select "NO_SELECTION_NEW_DATA" instead
            if (haveNewData()) {
                StateType.NO_SELECTION_NEW_DATA
            } else {
                StateType.NO_SELECTION_NO_DATA
            }
        } else {
            state
        }
        // No transition rule applies here, so any state can be reached from any other.
        currentStateType.set(desiredState)
        onStateChanged(getState())
    }

    fun getState(): TrainUiState {
        return stateTypesMap[currentStateType.get()] ?: throw IllegalStateException("Train state should not be NULL")
    }
}
