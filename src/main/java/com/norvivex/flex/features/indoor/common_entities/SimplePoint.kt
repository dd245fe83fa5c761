/*
 * Immutable pair of float x and y coordinates with value-based equality.
 */
package com.norvivex.flex.features.indoor.common_entities

data class SimplePoint(
	val x: Float,
	val y: Float
)
