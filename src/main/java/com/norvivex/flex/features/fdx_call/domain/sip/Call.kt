/*
 * Contract for one call. Callers start outgoing calls with makeCall and incoming ones with
 * takeCall and acceptCall. They also report ringing and acceptance and send talk on and off. By
 * default cancel names no user and is not busy.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.service.model.User

interface Call {

    val listener: FdxCallSipListener

    val handler: FdxSipHandler

    fun makeCall(receivers: List<User>, direct: Boolean)

    fun takeCall(user: User, direct: Boolean)

    fun acceptCall()

    fun cancel(user: User? = null, busy: Boolean = false)

    fun onRinging(receiver: User)

    fun onAcceptCall(user: User)

    fun ping(user: User)

    fun sendPttOn()

    fun sendPttOff()

    fun receivePttOn(talkingUser: User)

    fun receivePttOff(talkingUser: User)
}
