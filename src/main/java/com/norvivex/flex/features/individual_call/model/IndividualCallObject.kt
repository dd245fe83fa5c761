/*
 * Holds the changeable state of one individual call: its direction, its lifecycle state, the other
 * user, and whether own audio is sent.
 */
package com.norvivex.flex.features.individual_call.model

import com.norvivex.flex.service.model.User

data class IndividualCallObject(
  var direction: CallDirection? = null,
  var state: CallState? = null,
  var user: User? = null,
  var isTalking: Boolean = false, // Eigener Audio
  var isDirectCall: Boolean = false
) {

  enum class CallState {

    REQUESTED,
    ACTIVE,
    ENDED

  }

  enum class CallDirection {

    INCOMING,
    OUTGOING

  }
}
