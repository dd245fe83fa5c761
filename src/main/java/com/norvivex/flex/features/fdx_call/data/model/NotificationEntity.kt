/*
 * Plain data holder pairing a user id with a type string.
 */
package com.norvivex.flex.features.fdx_call.data.model

data class NotificationEntity(
    val userId: Int,
    val type: String
)
