/*
 * Five flags that key IconSelector's icon choice and cache, compared by value as a data class.
 */
package com.norvivex.flex.features.osm.map.user

data class MarkerSelection(val talking: Boolean,
                           val timePassed: Boolean,
                           val current: Boolean,
                           val bridge: Boolean,
                           val emergency: Boolean)
