/*
 * Contract for sending call signalling to one user or to several, covering call setup, ringing,
 * cancellation, rejection and talk on and off. It also sends missed-call notices. By default,
 * calls are sent as not direct and rejections as not busy.
 */
package com.norvivex.flex.features.fdx_call.domain.repository

import com.norvivex.flex.service.model.User

interface NotificationRepository {

    // FDX call notifications
    fun sendCall(receiver: User, direct: Boolean = false)
    fun sendCall(receivers: List<User>, direct: Boolean = false)
    fun ping(user: User)
    fun ping(users: List<User>)
    fun sendRinging(user: User)
    fun sendReceiveCall(user: User)
    fun cancelFdxCall(user: User)
    fun cancelFdxCall(users: List<User>)
    fun rejectFdxCall(user: User, busy: Boolean = false)
    fun sendPttOn(user: User)
    fun sendPttOff(user: User)
    fun sendPttOn(users: List<User>)
    fun sendPttOff(users: List<User>)

    fun cancelVideoCall(user: User)
    fun cancelFdxRinging(user: User)

    fun cancelPtvCall(user: User)

    // Missed call notifications
    fun notifyAboutMissedCall(users: List<User>)
}
