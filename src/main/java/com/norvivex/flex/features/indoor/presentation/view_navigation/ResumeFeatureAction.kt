/*
 * On resume, copies the presenter's data into the fragment and binds the fragment, its user
 * droplist and its deep map view to the presenter. It then sets the center-map button to use
 * FabCenterClickListener.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import android.widget.ImageButton

import com.norvivex.flex.R
import com.norvivex.flex.features.indoor.IndoorFeature

internal class ResumeFeatureAction(val fragment: UserDeepFragment) : (IndoorFeature) -> Unit {
    override fun invoke(feature: IndoorFeature) {
        fragment.dataL = feature.userPresenter.dataG.copy()
        fragment.deepDataL = feature.userPresenter.deepDataG.copy()
        feature.userPresenter.bindView(
            fragment,
            fragment.requireView().findViewById<UserDroplist>(R.id.indoorUserDroplist)
        )
        feature.userPresenter.bindDeepMapView(fragment)

        // requireView throws IllegalStateException when the fragment has no view, so this must run
        // after the view is created.
        val fab = fragment.requireView().findViewById<ImageButton>(R.id.indoorFabCenterMap)
        fab?.setOnClickListener(FabCenterClickListener(this, feature))
    }
}
