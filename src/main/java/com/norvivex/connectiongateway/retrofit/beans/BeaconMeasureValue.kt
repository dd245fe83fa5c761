/*
 * Gson model of one beacon reading. Every field defaults to null, which gives the class a
 * no-argument constructor.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class BeaconMeasureValue (
	@SerializedName("beacon_code") var beaconCode: String? = null,
	@SerializedName("signal_level") var signalLevel: Double? = null,
	@SerializedName("beacon_type") var beaconType: String? = null
	)
