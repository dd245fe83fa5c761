/*
 * Describes a user action type by its type string and resource ids.
 */
package com.norvivex.flex.features.uaj

sealed class UserActionType(
        val typeString: String,
        val resourceIconId: Int,
        val resourceNotifIconId: Int,
        val resourceTextId: Int
)
