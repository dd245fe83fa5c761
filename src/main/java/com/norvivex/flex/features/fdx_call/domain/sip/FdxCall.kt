package com.norvivex.flex.features.fdx_call.domain.sip

import com.norvivex.flex.common.Disposer
import com.norvivex.flex.features.fdx_call.domain.repository.UserRepository
import com.norvivex.flex.service.model.User

/**
 * Base part of incoming and outgoing call.
 *
 * @param stateMachine is dedicated fdx-call state machine role
 */
abstract class FdxCall(

        protected val stateMachine: FdxCallStateMachine,
        protected val userRepository: UserRepository

) : Disposer(), Call {

    /**
     * Both the listener and the handler come from the state machine, so every call shares its
     * role.
     */
    override val listener: FdxCallSipListener get() = stateMachine.listener

    override val handler: FdxSipHandler get() = stateMachine.handler

    /**
     * Initialises outgoing call.
     *
     * @param receivers list of receiver users
     * @param direct flag whether the call is direct
     */
    override fun makeCall(receivers: List<User>, direct: Boolean) {
        stateMachine.fireOutgoingCall(receivers, direct)
    }

    fun cancelOutgoingCall() {
        // This fires the same stop event as cancelIncomingCall, with no user. cancelCall passes
        // the current user instead.
        stateMachine.fireStopEvent(null)
    }

    /**
     * Sets user as ringing
     *
     * @param user receiver user
     */
    override fun onRinging(user: User) {
        stateMachine.fireRinging(user)
    }

    /**
     * Accepts call
     */
    override fun onAcceptCall(user: User) {
        stateMachine.fireAcceptEvent(user)
    }

    fun onCancelRinging(user: User) {
        stateMachine.fireStopRingingEvent(user)
    }

    /**
     * Takes the call.
     *
     * @param user caller user
     * @param direct flag whether the call is direct
     */
    override fun takeCall(user: User, direct: Boolean) {
        stateMachine.fireIncomingCall(user, direct)
    }

    fun cancelIncomingCall() {
        stateMachine.fireStopEvent(null)
    }

    /**
     * Accepts call
     */
    override fun acceptCall() {
        // A local accept passes null, while onAcceptCall passes the user who accepted.
        stateMachine.fireAcceptEvent(null)
    }

    /**
     * Cancels call.
     *
     * @param user caller user
     */
    override fun cancel(user: User?, busy: Boolean) {
        stateMachine.fireStopEvent(user, busy)
    }

    override fun ping(user: User) {
        stateMachine.firePing(user)
    }

    override fun sendPttOn() {
        // The state machine sends the event first. The listener is then told about the local
        // user's own PTT, which receivePttOn leaves to the state machine.
        stateMachine.fireSendPttOnEvent()
        listener.onPttOn(userRepository.currentUser())
    }

    override fun sendPttOff() {
        stateMachine.fireSendPttOffEvent()
        listener.onPttOff(userRepository.currentUser())
    }

    override fun receivePttOn(user: User) {
        stateMachine.fireReceivePttOnEvent(user)
    }

    override fun receivePttOff(user: User) {
        stateMachine.fireReceivePttOffEvent(user)
    }

    abstract fun endCall()

    fun cancelCall() {
        // The current user is passed as the one stopping the call.
        stateMachine.fireStopEvent(userRepository.currentUser())
    }

    fun cancelByGsmCall() {
        stateMachine.fireGsmCall()
    }

    fun updateMissedNotifications() {
        stateMachine.listener.updateMissedCallsNotifications()
    }
}
