package com.norvivex.flex.features.osm.map.constants

/**
 * Marks the screens that keep the map state (tile source, centre, zoom) in the default preferences.
 */
interface OpenStreetMapConstants
