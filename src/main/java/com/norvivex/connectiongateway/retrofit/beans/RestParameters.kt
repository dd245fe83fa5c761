/*
 * Groups the user, server URL and IMEI for REST calls.
 */
package com.norvivex.connectiongateway.retrofit.beans

/**
 * Only serverUrl is var, so it can change after construction.
 */
data class RestParameters(
    val user: BaseRestUser,
    var serverUrl: String,
    val imei: String
)
