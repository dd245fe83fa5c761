/*
 * Copies the given beacon measurement map once, at construction, so later changes to the source
 * map don't reach it. The default instance starts empty and is shared by every caller that uses
 * it.
 */
package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue

import java.util.concurrent.ConcurrentHashMap

/**
 * Thread-safe copy of the measured beacons map.
 */
class BeaconsMeasured(_beacons : Map<String, BeaconMeasureValue>) {
    val beacons : ConcurrentHashMap<String, BeaconMeasureValue> = ConcurrentHashMap()
    init{
        beacons.putAll(_beacons)
    }

    companion object {
        @JvmStatic
        val default = BeaconsMeasured(emptyMap())
    }
}
