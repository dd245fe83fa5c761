/*
 * Holds a user with their channel, an optional dynamic call and a session-change flag.
 */
package com.norvivex.flex.features.fdx_call.data.model

import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.User

data class UserState(
    val user: User,
    val channel: Channel,
    val dynamicChannel: DynamicCall? = null,
    val isSessionChanged: Boolean = false
)
