/*
 * Contract each training step fulfils: what the button, hint, markers and undo show, how a tapped
 * point is stored, and whether training runs.
 */
package com.norvivex.flex.features.indoor.presentation.view_training.train_deep_state_machine

import com.norvivex.flex.features.indoor.presentation.DrawMarker

interface TrainUiState {
    val actionBtnState: TextElementState
    val textHintState: TextElementState
    val pointMarkers: List<DrawMarker>
    val undoBtnVisible: Boolean

    fun setPoint(x: Float, y: Float)
    fun shouldTrainingRun(): Boolean
}
