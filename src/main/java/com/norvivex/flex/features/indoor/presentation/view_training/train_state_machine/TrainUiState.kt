/*
 * Describes what the training screen shows and allows in one state: button and hint text, undo
 * visibility and several flags. The defaults cover the common case, so each state overrides only
 * what differs.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_state_machine

interface TrainUiState {
    val actionBtnState: TextElementState

    fun isActionButtonEnabled(): Boolean = true

    val textHintState: TextElementState

    val undoBtnVisible: Boolean

    fun canSelectPoint(): Boolean

    fun pointSelected(): Boolean

    fun isSendingData(): Boolean = false

    fun isWaitingForEnoughPoints(): Boolean = false

    fun isMapLoaded(): Boolean = true

    /**
     * Determines whether data collection should be running.
     */
    fun shouldTrainingRun(): Boolean = false
}
