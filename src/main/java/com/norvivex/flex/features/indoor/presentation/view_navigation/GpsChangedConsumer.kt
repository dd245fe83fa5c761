/*
 * Forwards each GPS-enabled flag received from an RxJava stream to the user fragment's gpsChanged,
 * one call per value.
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.presentation.interfaces.IIndoorUserFragment

import io.reactivex.functions.Consumer

class GpsChangedConsumer(
    private val view: IIndoorUserFragment
)
    : Consumer<Boolean> {

    override fun accept(gpsEnabled: Boolean) {
        view.gpsChanged(gpsEnabled)
    }
}
