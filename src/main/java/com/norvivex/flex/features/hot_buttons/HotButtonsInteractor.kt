/*
 * Defines how the hot buttons panel is driven. Binding a view returns its presenter, and setters
 * feed it buttons and the emergency state. Screen class names map to a display position.
 * Implementations also receive shared preference changes.
 */
package com.norvivex.flex.features.hot_buttons

import android.content.SharedPreferences

import com.norvivex.flex.features.hot_buttons.model.HotButtonModel
import com.norvivex.flex.features.hot_buttons.presenter.HotButtonsPresenter
import com.norvivex.flex.features.hot_buttons.view.IHotButtonsView

interface HotButtonsInteractor: SharedPreferences.OnSharedPreferenceChangeListener {
    enum class DisplayPosition {
        DEFAULT, BOTTOM, BOTTOM_SMALL_PADDING, HIDDEN
    }

    fun bindView(view: IHotButtonsView): HotButtonsPresenter
    fun unbindView()
    fun setContextButtonsEnabled(enabled: Boolean)
    fun setHotButtons(hotButtons: List<HotButtonModel>)
    fun setEmergencyEnabled(enabled: Boolean)
    fun expandPanel()
    fun collapsePanel()
    fun stop()
    fun getDisplayPositionForClazz(clazz: String): DisplayPosition
}
