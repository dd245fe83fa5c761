/*
 * Pairs a location with one of its levels for display. create builds it from location and level
 * beans, and getNoLevelsStubItem builds a placeholder with only a title. Equality and hashing
 * ignore locationId.
 */
package com.norvivex.flex.features.indoor.common_entities

import android.content.Context
import com.norvivex.connectiongateway.retrofit.beans.InLevels
import com.norvivex.connectiongateway.retrofit.beans.InLocations
import com.norvivex.flex.R

data class LocationWithLevel(
	val title: String? = "",
	val description: String = "",
	val locationId: Int = 0,
	val levelNum: Int = 0,
	val levelId: Int = 0,
	val level: InLevels.Level? = null
) {

	// locationId is not compared; a set level must match the other's level
	override fun equals(other: Any?): Boolean {
		if (other !is LocationWithLevel) return false
		return title.equals(other.title)
				&& description == other.description
				&& levelNum == other.levelNum
				&& levelId == other.levelId
				&& (level?.let { it.equals(other.level ?: return false) } ?: true)
	}

	override fun hashCode(): Int = listOf(title, description, levelNum, levelId).hashCode()

	companion object {

		fun getNoLevelsStubItem(appContext: Context?) = 	LocationWithLevel(
			appContext?.resources?.getString(R.string.indoor_no_location) ?: ""
		)

		fun create(location: InLocations.Location, level: InLevels.Level): LocationWithLevel {
			// A positive z wins, otherwise floor is used: z 3 gives 3, and z 0 with floor -1 gives
			// -1.
			val levelNum = if (level.z > 0) level.z.toInt() else level.floor
			return LocationWithLevel(
				location.name ?: "",
				level.name ?: "",
				location.id?.toInt() ?: 0,
				levelNum,
				level.id?.toInt() ?: 0,
				level
			)
		}
	}
}
