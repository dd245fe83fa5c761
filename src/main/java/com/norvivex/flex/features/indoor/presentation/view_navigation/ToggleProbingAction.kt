/*
 * Flips the menu item's checked mark and then toggles probing mode on the user presenter.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.view.MenuItem

import com.norvivex.flex.features.indoor.IndoorFeature

internal class ToggleProbingAction(private val item: MenuItem) : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        item.isChecked = !item.isChecked
        feature.userPresenter.toggleProbingMode()
    }
}
