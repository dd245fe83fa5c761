/*
 * Pairs a user with an integer channel id; both fields are mutable.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.model.User

data class CalledUser(
    var user: User,
    var prevChannelId: Int
)
