/*
 * Wraps the "users" array and defaults to an empty list of ConnectedUser.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class ListConnectedUsers(@SerializedName("users")
                              val connectedUsers: List<ConnectedUser> = emptyList()
)
