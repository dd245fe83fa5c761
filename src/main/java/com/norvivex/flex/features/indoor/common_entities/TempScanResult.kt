/*
 * Holds one beacon measurement with an expiry time in epoch milliseconds. isAlive compares that
 * expiry with the current clock.
 */
package com.norvivex.flex.features.indoor.common_entities

import com.norvivex.connectiongateway.retrofit.beans.BeaconMeasureValue

data class TempScanResult(
	private var lifetime: Long = 0,
	var value: BeaconMeasureValue = BeaconMeasureValue()
) {

	val isAlive: Boolean
		get() = lifetime > System.currentTimeMillis()

	constructor(
		lifetimeIncrement: Long,
		beaconCode: String?,
		signalLevel: Double?,
		beaconType: String?
	) : this() {
		// Example: an increment of 5000 at time 1000 gives 6000, and isAlive turns false once the
		// clock reaches 6000.
		this.lifetime = System.currentTimeMillis() + lifetimeIncrement
		value = BeaconMeasureValue(beaconCode, signalLevel, beaconType)
	}
}
