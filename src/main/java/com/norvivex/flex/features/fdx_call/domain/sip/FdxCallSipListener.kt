/*
 * Routes call events between the code that detects them and the code that reacts to them. Each
 * event method logs and pushes a value into its own private PublishSubject, and a matching method
 * returns that subject typed as an Observable. A PublishSubject replays nothing, so a subscriber
 * only sees events sent after it subscribes. Talking users are kept in a map keyed by user id, and
 * the whole set is re-emitted after every change. The missed-call methods start interactors and do
 * not wait for them.
 */
package com.norvivex.flex.features.fdx_call.domain.sip

import android.util.Log
import com.norvivex.flex.common.log.Logger
import com.norvivex.flex.features.fdx_call.domain.interactor.uaj.RegisterUserAction
import com.norvivex.flex.features.fdx_call.domain.interactor.uaj.ShowUnreadNotifications
import com.norvivex.flex.features.uaj.UAFdxCallMissed
import com.norvivex.flex.service.model.User
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class FdxCallSipListener(
    private val showUnreadNotifications: ShowUnreadNotifications,
    private val registerUserAction: RegisterUserAction
) {
    companion object {
        val TAG: String = FdxCallSipListener::class.java.simpleName
    }

    /** make new call section**/
    private val initiateCallSubject = PublishSubject.create<FdxCallMetadata>()
    /**
     * The metadata carries a null first receiver here. Only sendCall can set one, and sendCall
     * feeds a separate stream.
     */
    fun initiateOutgoingCall(users: List<User>, direct: Boolean) {
        Log.d(TAG, "initiateOutgoingCall users=${users.map { it.id }}")
        initiateCallSubject.onNext(FdxCallMetadata(users, direct, null))
    }

    /**
     * Callers get the subject typed as an Observable, so subscribers here see only what
     * initiateOutgoingCall pushes in.
     */
    fun onOutgoingCallInitiated(): Observable<FdxCallMetadata> = initiateCallSubject


    private val noAnswerOutgoingCallSubject = PublishSubject.create<List<User>>()
    fun noAnswerOutgoingCall(users: List<User>) {
        Log.d(TAG, "noAnswerOutgoingCall users=${users.map { it.id }}")
        noAnswerOutgoingCallSubject.onNext(users)
    }

    fun onOutgoingCallNoAnswer(): Observable<List<User>> = noAnswerOutgoingCallSubject


    private val busyOutgoingCallSubject = PublishSubject.create<User>()
    fun busyOutgoingCall(user: User) {
        Log.d(TAG, "busyOutgoingCall user=${user.id}")
        busyOutgoingCallSubject.onNext(user)
    }

    fun onOutgoingCallIsBusy(): Observable<User> = busyOutgoingCallSubject


    private val rejectOutgoingCallSubject = PublishSubject.create<User>()
    fun rejectOutgoingCall(user: User) {
        Log.d(TAG, "rejectOutgoingCall user=${user.id}")
        rejectOutgoingCallSubject.onNext(user)
    }

    fun onOutgoingCallRejected(): Observable<User> = rejectOutgoingCallSubject


    private val cancelOutgoingCallSubject = PublishSubject.create<List<User>>()
    fun cancelOutgoingCall(users: List<User>) {
        Log.d(TAG, "cancelOutgoingCall  users=${users.map { it.id }}")
        cancelOutgoingCallSubject.onNext(users)
    }

    fun onOutgoingCallCanceled(): Observable<List<User>> = cancelOutgoingCallSubject

    private val acceptOutgoingCallsSubject = PublishSubject.create<String>()

    /**
     * This event carries a session string rather than a user, and the log line leaves the session
     * out.
     */
    fun acceptOutgoingCall(session: String) {
        Log.d(TAG, "acceptOutgoingCall")
        acceptOutgoingCallsSubject.onNext(session)
    }

    fun onOutgoingCallAccepted(): Observable<String> = acceptOutgoingCallsSubject


    private val sendCallSubject = PublishSubject.create<FdxCallMetadata>()
    /**
     * The firstReceiver parameter defaults to null. A call with only users and direct therefore
     * builds the same metadata as initiateOutgoingCall but reaches only onOutgoingCallSent
     * subscribers.
     */
    fun sendCall(users: List<User>, direct: Boolean, firstReceiver: User? = null) {
        Log.d(TAG, "sendCall users=${users.map { it.id }}")
        sendCallSubject.onNext(FdxCallMetadata(users, direct, firstReceiver))
    }

    fun onOutgoingCallSent(): Observable<FdxCallMetadata> = sendCallSubject

    /** active call section **/
    private val endCallSubject = PublishSubject.create<User>()
    fun endCall(user: User) {
        Log.d(TAG, "endCall user=${user.id}")
        endCallSubject.onNext(user)
    }

    /**
     * Only endCall feeds this stream.
     */
    fun onActiveCallCanceled(): Observable<User> = endCallSubject

    private val addUserToCallSubject = PublishSubject.create<User>()
    fun addUserToCall(user: User) {
        Log.d(TAG, "addUserToCall user=${user.id}")
        addUserToCallSubject.onNext(user)
    }

    fun onAddUserToCall(): Observable<User> = addUserToCallSubject


    private val connectionLostOutgoingCallSubject = PublishSubject.create<User>()
    /**
     * Unlike most emitters here, this one logs nothing before emitting.
     */
    fun userIsNotAvailable(caller: User) {
        connectionLostOutgoingCallSubject.onNext(caller)
    }

    fun onUserIsNotAvailable(): Observable<User> = connectionLostOutgoingCallSubject

    /** incoming call section**/
    private val incomingCallSubject = PublishSubject.create<User>()
    fun incomingCall(user: User) {
        Log.d(TAG, "incomingCall user=${user.id}")
        incomingCallSubject.onNext(user)
    }

    fun onIncomingCall(): Observable<User> = incomingCallSubject



    private val rejectIncomingCallSubject = PublishSubject.create<User>()
    fun rejectIncomingCall(user: User) {
        Log.d(TAG, "rejectIncomingCall user=${user.id}")
        rejectIncomingCallSubject.onNext(user)
    }

    fun onIncomingCallRejected(): Observable<User> = rejectIncomingCallSubject


    private val acceptIncomingCallSubject = PublishSubject.create<String>()
    fun acceptIncomingCall(session: String) {
        Log.d(TAG, "acceptIncomingCall")
        acceptIncomingCallSubject.onNext(session)
    }

    fun onIncomingCallAccepted(): Observable<String> = acceptIncomingCallSubject


    private val connectionLostSubject = PublishSubject.create<Boolean>()

    /**
     * The value is always true, so subscribers learn only when the loss happened.
     */
    fun connectionLost() {
        connectionLostSubject.onNext(true)
    }

    fun onConnectionLost(): Observable<Boolean> = connectionLostSubject

    /** talking users section**/
    private val talkingUsers: MutableMap<Int, User> = mutableMapOf()

    /**
     * Each emission is a new list copied from the map's values, so later map changes do not alter
     * lists already delivered.
     */
    private val talkingUsersSubject = PublishSubject.create<List<User>>()
    val talkingUsersObservable: Observable<List<User>> = talkingUsersSubject

    /**
     * Keying by id means a repeat press replaces the entry instead of adding one. For example, on
     * for ids 1 and 2 emits [1, 2], off for 1 emits [2], and on for 2 again still emits [2].
     */
    fun onPttOn(user: User) {
        talkingUsers[user.id] = user
        talkingUsersSubject.onNext(talkingUsers.values.toList())
    }

    fun onPttOff(user: User) {
        // If the id is not in the map, the same list is emitted again anyway.
        talkingUsers.remove(user.id)
        talkingUsersSubject.onNext(talkingUsers.values.toList())
    }

    /**
     * Notify about regular GSM call in progress
     */
    private val missedCallSubject = PublishSubject.create<Any>()

    /**
     * A new Any is emitted each time, so the payload carries no data, only the signal.
     */
    fun notifyAboutGsmCall() {
        Logger.d { "notifyAboutGsmCall" }
        missedCallSubject.onNext(Any())
    }

    fun onNotifyAboutActiveGsmCall(): Observable<Any> = missedCallSubject

    fun registerMissedCall(toUser: User) {
        // The interactor is subscribed with no handlers and the Disposable is dropped. The caller
        // returns before the action completes and gets no result.
        registerUserAction.run(RegisterUserAction.Params(toUser, UAFdxCallMissed())).subscribe()
    }

    /**
     * Register a missed call for each of the given users
     */
    fun registerMissedCall(users: List<User>) {
        Logger.d { "registerMissedCall users=${users.map { it.id }}" }
        // Each user gets a separate interactor run, so [A, B] starts two registrations. An empty
        // list only logs.
        users.forEach { registerMissedCall(it) }
    }

    /**
     * Update missed call notifications
     */
    fun updateMissedCallsNotifications() {
        Logger.d { "updateMissedCallsNotifications" }
        // This is subscribed the same way as registerMissedCall, with nothing awaited.
        showUnreadNotifications.run(ShowUnreadNotifications.Params()).subscribe()
    }

}
