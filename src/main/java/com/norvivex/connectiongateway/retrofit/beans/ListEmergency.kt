/*
 * Wraps the "emergencyEvents" array and defaults to an empty list.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class ListEmergency(@SerializedName("emergencyEvents") val emergencyEvents: List<EmergencyEventData> = emptyList())
