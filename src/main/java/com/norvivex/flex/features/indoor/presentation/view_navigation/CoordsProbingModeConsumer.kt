/*
 * Forwards each Boolean it consumes to the deep map fragment's setCoordsProbingMode, so every
 * emitted flag updates that view setting once.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorDeepMapFragment

import io.reactivex.functions.Consumer

class CoordsProbingModeConsumer(private val view: IIndoorDeepMapFragment)
    : Consumer<Boolean> {

    override fun accept(coordsProbingMode: Boolean) {
        view.setCoordsProbingMode(coordsProbingMode)
    }
}
