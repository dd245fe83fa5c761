/*
 * Indoor error passing zero as title resource and no description.
 */
package com.norvivex.flex.features.indoor.common_entities

class GpsNotEnabledExc() : IndoorException(0)
