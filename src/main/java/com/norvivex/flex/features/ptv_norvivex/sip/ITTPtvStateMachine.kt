/*
 * Declares the events that a call state machine accepts through fire, on top of the
 * protocol-handler and lifecycle contracts. Most events name the user they concern, but stop,
 * accept and channel-prepared allow null, and outgoing calls carry a list. Camera and mic events
 * carry an on/off flag, and the send variants omit the user.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.ILifeCycle
import com.norvivex.flex.utils.state_mashine.SessionEvent

interface ITTPtvStateMachine : IProtocolHandler, ILifeCycle {
    class EventIncomingCall(val user: User) : SessionEvent
    class EventOutgoingCall(val users: List<User>) : SessionEvent
    class EventStop(val user: User?) : SessionEvent
    class EventRinging(val user: User) : SessionEvent
    class EventAccept(val user: User?) : SessionEvent
    class EventChannelPrepared(val user: User?) : SessionEvent
    class EventPing(val user: User) : SessionEvent
    class EventRestoreCall : SessionEvent

    class EventRecvPttOn(val user: User) : SessionEvent
    class EventRecvPttOff(val user: User) : SessionEvent

    class EventSendCamera(val isOn: Boolean) : SessionEvent
    class EventRecvCamera(val user: User, val isOn: Boolean) : SessionEvent

    class EventSendMic(val isOn: Boolean) : SessionEvent
    class EventRecvMic(val user: User, val isOn: Boolean) : SessionEvent

    class EventGsmCall : SessionEvent

    fun fire(event: SessionEvent)
}
