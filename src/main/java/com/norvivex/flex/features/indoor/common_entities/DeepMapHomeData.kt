/*
 * Holds a home point as latitude, longitude and a z value.
 */
package com.norvivex.flex.features.indoor.common_entities

data class DeepMapHomeData(
  val homeLat: Double,
  val homeLon: Double,
  val homeZ: Double
)
