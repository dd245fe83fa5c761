/*
 * Broadcasts the local microphone change to every active user except the current one. The event
 * flag picks the mic-on or mic-off notification.
 */
package com.norvivex.flex.features.ptv_norvivex.sip

class SessionStartedSendMicHandler(
    private val machine: TTPtvStateMachine
) : (ITTPtvStateMachine.EventSendMic) -> Unit {
    override fun invoke(it: ITTPtvStateMachine.EventSendMic) {
        for (user in machine.activeUsers.filter { user -> user != machine.currentUser }) {
            machine.notificationManager?.sendNotification(
                user, if (it.isOn) "PTV_NORVIVEX_CALL_MIC_ON" else "PTV_NORVIVEX_CALL_MIC_OFF",
                ByteArray(0)
            )
        }
    }
}
