package com.norvivex.flex.features.indoor.common_entities

import com.prisaza.dm.android.mapsdk.HDMVec3

object DeepMapUtils {

  /**
   * Sentinel for a missing home point: -1.0 for both coordinates and zero height.
   */
  val NO_HOME_DATA = DeepMapHomeData(-1.0, -1.0, 0.0)
  const val radiusHigh = 20.0
  const val radiusLow = 10.0
  // Side length of the square pixel plane the map is projected onto
  private const val maxPlane = 16384.0

  /**
   * Picks which entry of maps every conversion and ptHome uses.
   */
  private val useMap = MapType.MAP_SAMSUNG

  enum class MapType {
    MAP_MATH2,
    MAP_NORVIVEX,
    MAP_SAMSUNG
  }

  private val maps = hashMapOf(
    MapType.MAP_MATH2 to DeepMapData(
      8.659462,
      49.427791,
      8.690263,
      49.411856,
      8.67546757158159,
      49.41839394882827,
      0.0
    ),
    MapType.MAP_NORVIVEX to DeepMapData(
      30.343956,
      59.885944,
      30.380763,
      59.868717,
      30.36237856379639,
      59.87756078326709,
      0.0
    ),
    MapType.MAP_SAMSUNG to DeepMapData(
      8.667034,
      50.122630,
      8.694987,
      50.104783,
      8.681097357106100,
      50.113700737362535,
      10.0
    ),
  )

  /**
   * Throws during object initialisation if useMap has no entry in maps.
   */
  private val curMap = maps[useMap]!!

  // Pixel x on the plane -> map x, linear between topX and bottomX
  fun pxToDeepMapX(srcX: Double): Double {
    // Linear in srcX: 0 gives topX, 16384 gives bottomX, 8192 gives their midpoint.
    return ((srcX * (curMap.bottomX - curMap.topX)) / maxPlane)
      .plus(curMap.topX)
  }

  // Pixel y on the plane -> map y, linear between topY and bottomY
  fun pxToDeepMapY(srcY: Double): Double {
    // Anchored at bottomY: srcY 16384 gives bottomY, srcY 0 gives topY.
    return (((srcY - maxPlane) * (curMap.bottomY - curMap.topY)) / maxPlane)
      .plus(curMap.bottomY)
  }

  /**
   * Inverse of pxToDeepMapX: topX maps back to 0, bottomX to 16384.
   */
  fun pxFromDeepMapX(srcX: Double): Double {
    return ((srcX - curMap.topX) * maxPlane) / (curMap.bottomX - curMap.topX)
  }

  /**
   * Inverse of pxToDeepMapY, since that simplifies to srcY * (bottomY - topY) / 16384 + topY.
   */
  fun pxFromDeepMapY(srcY: Double): Double {
    return ((srcY - curMap.topY) * maxPlane) / (curMap.bottomY - curMap.topY)
  }

  /**
   * Built once from the selected map's home values.
   */
  val ptHome = HDMVec3(curMap.homeX, curMap.homeY, curMap.homeZ)

}
