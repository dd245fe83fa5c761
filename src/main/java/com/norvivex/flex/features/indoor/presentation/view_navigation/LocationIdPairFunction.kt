/*
 * Maps each String to a Pair of the captured location's locationId and that string; with id 7, "a"
 * becomes (7, "a").
 */
package com.norvivex.flex.features.indoor.presentation.view_navigation

import com.norvivex.flex.features.indoor.common_entities.LocationWithLevel

import io.reactivex.functions.Function

class LocationIdPairFunction(
    private val location: LocationWithLevel
)
    : Function<String, Pair<Int, String>> {

    override fun apply(it: String): Pair<Int, String> {
        return location.locationId to it
    }
}
