package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User

/**
 * firstReceiver is nullable, so it may be absent for a call.
 */
data class FdxCallMetadata(
        val users: List<User>, // list of users for call
        val direct: Boolean, // Flag indicates whether the call is direct
        val firstReceiver: User? // first receiver of the call
)
