/*
 * Holds a user together with an integer prevChannelId value.
 */
package com.norvivex.flex.features.fdx_call.data.model

import com.norvivex.flex.service.model.User

data class CalledUser(
    var user: User,
    var prevChannelId: Int
)
