/*
 * Runs when a session enters the active-call state. It marks the call ACTIVE, publishes that on
 * the machine's callState stream, settles push-to-talk and audio, and opens the active-call
 * screen. It then starts the ping loop and the ping timeout. The timeout handler receives this
 * setup object and reaches the session back through it.
 */
package com.norvivex.flex.features.individual_call.sip

import com.norvivex.flex.features.individual_call.model.IndividualCallObject

import io.reactivex.Observable

import java.util.concurrent.TimeUnit

internal class ActiveCallSetup(val session: IndividualCallStateMachine.SessionActiveCall) : () -> Unit {
    override fun invoke() {
        // The state is set on the call object before it is emitted, so subscribers that read
        // session.call already see ACTIVE.
        session.call.state = IndividualCallObject.CallState.ACTIVE
        session.machine.callState.onNext(IndividualCallObject.CallState.ACTIVE)

        val pttManager = session.machine.mPttManager
        val userManager = session.machine.mUserManager
        // In toggle mode, a PTT request that is still held is withdrawn with requestPtt(false, -1)
        // before forced sending is switched on.
        if (userManager.currentUser.isTogglePTT && pttManager.isPttRequested) {
            pttManager.requestPtt(false, -1)
        }
        pttManager.setForcePttSend(true)

        session.machine.mAudioManager.stopPlayingAudio()
        session.machine.mAudioManager.recordingFlag = 1
        session.machine.individualCallFeature.use {
            session.machine.interactor.startCallActiveActivity(session.call)
            session.machine.interactor.startDialogTimer()
        }
        // Ping the peer every 2 seconds while the session is alive
        session.disposer = Observable.interval(2L, TimeUnit.SECONDS).compose(session.bindToLifecycle<Long>())
                .subscribe({
                    session.machine.notificationManager?.sendNotification(session.call.user, "INDIVIDUAL_CALL_PING", ByteArray(0))
                }, PingErrorLogger)
        // Without a ping from the peer within 10 seconds the call is cancelled
        session.timeout(10L, TimeUnit.SECONDS, IIndividualCallStateMachine.EventPing::class, PingEventIgnorer, PingTimeoutHandler(this))
    }
}
