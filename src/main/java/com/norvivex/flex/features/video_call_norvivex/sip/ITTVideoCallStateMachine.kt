/*
 * Declares a call state machine that is also a protocol handler with a lifecycle; callers drive it
 * by passing the nested SessionEvent classes to fire. The events cover call setup, ringing,
 * accept, stop, camera and microphone changes on both sides, restoring a call, and an interrupting
 * GSM call.
 */
package com.norvivex.flex.features.video_call_norvivex.sip

import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.ILifeCycle
import com.norvivex.flex.utils.state_mashine.SessionEvent

interface ITTVideoCallStateMachine : IProtocolHandler, ILifeCycle {
    fun fire(event: SessionEvent)
    class EventIncomingCall(val user: User) : SessionEvent
    class EventOutgoingCall(val user: User) : SessionEvent
    /**
     * The user may be null, so a stop can be fired without a known peer; userBusy defaults to
     * false.
     */
    class EventStop(val user: User?, val userBusy: Boolean = false): SessionEvent
    class EventRinging(val user: User) : SessionEvent
    class EventAccept(val user: User?) : SessionEvent
    class EventChannelPrepared(val user: User?) : SessionEvent
    class EventPing(val user: User) : SessionEvent
    class EventRestoreCall : SessionEvent
    class EventSendCamera(val isOn: Boolean) : SessionEvent
    class EventRecvCamera(val user: User, val isOn: Boolean) : SessionEvent
    class EventSendMic(val isOn: Boolean) : SessionEvent
    class EventRecvMic(val user: User, val isOn: Boolean) : SessionEvent
    class EventGsmCall : SessionEvent
}
