/*
 * Extends the indoor map commands with training controls: point and sent counters, action, undo
 * and hint toggles, messages, progress, an input dialog and map reset.
 */
package com.norvivex.flex.features.indoor.presentation.interfaces

import com.norvivex.flex.features.indoor.common_entities.IndoorInputDialog

interface IIndoorTrainFragment : IIndoorFragment {

    fun onUpdateState()

    /**
     * Defaulted arguments let a caller hide a counter or button with only the boolean, e.g.
     * setPointsCounter(false).
     */
    fun setPointsCounter(visible: Boolean, count: Int = 0)

    fun setSentCounter(visible: Boolean, count: Int = 0, total: Int = 0)

    fun toggleActionBtn(show: Boolean, textRes: Int = 0, enabled: Boolean = true)

    fun toggleUndoBtn(show: Boolean)

    fun toggleHintText(show: Boolean, textRes: Int = 0)

    fun showCompoundMessage(messagePair: Pair<Int, String>)

    fun showProgressAnimation(show: Boolean)

    fun getExternalStoragePath(): String?

    fun resetMap()

    fun showInputDialog(inputDialogData: IndoorInputDialog)

    enum class UiStates {
        NO_MAP, FIRST_WAITING, SECOND_WAITING, PREPARE_COLLECT, COLLECTING
    }
}
