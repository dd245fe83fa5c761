/*
 * Acts as a presenter that turns call-screen requests into events fired on the SIP manager's state
 * machine, and reads the current call back from that machine's state. PTT state reaches it through
 * a registered observer and is republished through a subject, so init must run before any
 * PTT-driven behaviour. That PTT stream drives an inactivity countdown: while granted is 0 the
 * countdown runs from the configured start value, and at zero it fires CancelCall. A bound view
 * receives the feature's call state, PTT state and countdown values on the main thread. Outgoing
 * requests are only fired while the connection state is Synchronised.
 */
package com.norvivex.flex.features.individual_call.sip

import android.content.Context
import android.content.Intent
import android.os.Vibrator
import android.widget.Toast

import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.common.gsm.TelephonyManagerWrapper
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.individual_call.IndividualCallFeature
import com.norvivex.flex.features.individual_call.model.IndividualCallObject
import com.norvivex.flex.features.individual_call.presenter.IndividualCallManager
import com.norvivex.flex.features.individual_call.view.IIndividualCallView
import com.norvivex.flex.features.individual_call.view.IndividualCallActivity
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.connection.IConnectionState
import com.norvivex.flex.service.managers.ptt.IPttObserver
import com.norvivex.flex.service.managers.ptt.PttState
import com.norvivex.flex.service.managers.sip.SipManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Presenter
import com.norvivex.flex.utils.state_mashine.SessionState

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

import java.util.concurrent.TimeUnit

class IndividualCallManagerImpl : Presenter(), IndividualCallManager {
    companion object {
        /**
         * Marks "no countdown": the timer passes it through unchanged, so the zero check never
         * matches and the call is never ended by the timer.
         */
        internal const val DEFAULT_TIMER_VALUE = -1L
        internal const val DURATION_VIBRATION = 2000
        /**
         * Fallback for the "t_noact_ic" user setting, giving a 15-second countdown.
         */
        internal const val NO_CONFIG_VALUE = "15"
    }

    private val context get() = ServiceManagers.getApplicationContext()
    private val sipManager = ServiceManagers.get(SipManager::class.java)!!
    private var connState: IConnectionState.State? = null
    private var view: IIndividualCallView? = null

    /**
     * Replays the latest PTT state, so a view bound after a state change is still refreshed at
     * once.
     */
    private val pttState = BehaviorSubject.create<PttState>()
    private val mPttObserver = object : IPttObserver {
        override fun onPttStateChanged(state: PttState) = pttState.onNext(state)
    }
    /**
     * Seeded with -1, so a view bound before any countdown shows the no-timer value.
     */
    private val countDownTimer = BehaviorSubject.createDefault<Long>(DEFAULT_TIMER_VALUE)
    /**
     * Emitting here ends the timer chains that are subscribed at that moment; it is not replayed,
     * so a later startDialogTimer is unaffected.
     */
    private val stopTimer = PublishSubject.create<Long>()
    private var timerStartValue = DEFAULT_TIMER_VALUE
    private val featureHelper = FeatureHelper(IndividualCallFeature::class.java)
    private val telephonyManagerWrapper = ServiceManagers.get(TelephonyManagerWrapper::class.java)

    /**
     * Re-reads the configuration as a side effect, so the next countdown uses the current setting.
     */
    override fun getMaxTimerValue(): Int {
        timerStartValue = getStartValue()
        return timerStartValue.toInt()
    }

    /**
     * Integer.decode accepts decimal, hex and octal text: "30" gives 30, "0x1E" gives 30, "010"
     * gives 8. "abc" fails parsing and becomes 0. That 0, like "0" or "-5", maps to -1.
     */
    private fun getStartValue(): Long {
        val user = ServiceManagers.get(UserManager::class.java)?.currentUser ?: User()
        val config: String = user.getConfig("t_noact_ic", NO_CONFIG_VALUE)
        val rawValue = try {
            Integer.decode(config)!!.toLong()
        } catch (e: NumberFormatException) {
            0L
        }
        return if (rawValue > 0) rawValue else DEFAULT_TIMER_VALUE
    }

    /**
     * Registration is what makes the PTT observer, and so pttState, receive states.
     */
    override fun init() {
        super.init()
        ServiceManagers.registerObserver(mPttObserver)
        timerStartValue = getStartValue()
    }

    override fun stop() {
        featureHelper.use { it.callDialogPresenter.stop() }
        ServiceManagers.unregisterObserver(mPttObserver)
        try {
            // Exceptions from finishing the view are ignored.
            view?.finish()
        } catch (ignore: Exception) {
        }
    }

    /**
     * Gates both outgoing request methods; null counts as not synchronised.
     */
    override fun setConnectionState(state: IConnectionState.State?) {
        connState = state
    }

    // Restarts the countdown on each PTT state change and ends the call when it reaches zero
    internal fun startDialogTimer() {
        // switchMap drops the running countdown on each PTT emission and starts again from
        // timerStartValue. With 15 and granted 0, intervalRange emits 0..15 (the first one
        // immediately), mapped to 15..0. At 0, sendCallEnd fires. With granted non-zero or null, a
        // single 15 is shown and nothing counts down. With -1, only -1 is emitted.
        pttState
                .compose(bindToLifecycle())
                .takeUntil(stopTimer)
                .map { it.granted }
                .switchMap {
                    if (it != null && it == 0) {
                        if (timerStartValue < 0) {
                            Observable.just(timerStartValue)
                        } else {
                            Observable
                                    .intervalRange(0, timerStartValue + 1, 0, 1, TimeUnit.SECONDS)
                                    .map { timerStartValue - it }
                        }
                    } else {
                        Observable.just(timerStartValue)
                    }
                }
                .compose(bindToLifecycle())
                .takeUntil(stopTimer)
                .doOnNext { countDownTimer.onNext(it) }
                .filter { it == 0L }
                .doOnNext { sendCallEnd() }
                .subscribe()

    }

    /**
     * Only affects timer chains already subscribed.
     */
    internal fun stopDialogTimer() {
        stopTimer.onNext(0L)
    }

    /**
     * The view is kept for stop(). Call state, PTT and timer subscriptions end with the view's
     * lifecycle, and their errors are ignored.
     */
    override fun bindView(view: IIndividualCallView) {
        this.view = view
        featureHelper.use {
            it.callState
                    .compose(bindToViewLifecycle(view))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ view.onCallStateChanged(it) }, { })
        }

        // Bound to the presenter's lifecycle rather than the view's. Each active cellular call
        // fires GsmCall; with no wrapper available, nothing is monitored.
        telephonyManagerWrapper?.isCallActive()
                ?.compose(bindToLifecycle())
                ?.subscribeOn(Schedulers.io())
                ?.subscribe({ isCallActive ->
                    if (isCallActive) {
                        onGsmCall()
                    }
                }, { ex -> CrashSilentHandler(ex) })

        pttState
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.refreshPttState(it) }, { })

        countDownTimer
                .compose(bindToViewLifecycle(view))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ view.updateTimer(it) }, { })
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity to the front instead
     * of stacking a new one. NEW_TASK is required because the application context is not an
     * activity. The user_id extra is null when the call has no user.
     */
    internal fun startCallActiveActivity(call: IndividualCallObject) {
        val intent = Intent(context, IndividualCallActivity::class.java)
        intent.putExtra("user_id", call.user?.id)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        context.startActivity(intent)
    }

    /**
     * Vibrates for 2000 ms, and only when the vibrate-on-call setting is enabled.
     */
    fun vibrate() {
        if (Settings(context).isUseVibrateOnCall()) {
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibrator.vibrate(DURATION_VIBRATION.toLong())
        }
    }

    /**
     * A call exists only in the outgoing, incoming or active states; every other state yields
     * null.
     */
    override fun getCall(): IndividualCallObject? =
        when (val state = sipManager.currentState()) {
            is IndividualCallStateMachine.SessionOutgoingCall -> state.call
            is IndividualCallStateMachine.SessionIncomingCall -> state.call
            is IndividualCallStateMachine.SessionActiveCall -> state.call
            else -> null
        }

    override fun sendCallRequest(calledUser: User) {
        if (connState == IConnectionState.State.Synchronised) {
            sipManager.fire(IIndividualCallStateMachine.SendCallRequest(calledUser))
        } else {
            notifyUser(R.string.t_unable_start_call_lost_connection)
        }
    }

    override fun sendDirectCallRequest(calledUser: User) {
        if (connState == IConnectionState.State.Synchronised) {
            sipManager.fire(IIndividualCallStateMachine.SendDirectRequest(calledUser))
        } else {
            notifyUser(R.string.t_unable_start_call_lost_connection)
        }
    }

    override fun sendCallResponse(answer: Boolean) {
        // Rejecting fires the same CancelCall event as sendCallEnd.
        if (answer) sipManager.fire(IIndividualCallStateMachine.AcceptCall()) else sipManager.fire(IIndividualCallStateMachine.CancelCall())
    }

    override fun sendCallEnd() {
        sipManager.fire(IIndividualCallStateMachine.CancelCall())
    }

    override fun onGsmCall() {
        sipManager.fire(IIndividualCallStateMachine.GsmCall())
    }

    override fun isIndividualCallActive(): Boolean {
        // Any state machine that is not finished counts as an active call.
        return !sipManager.isFinished()
    }

    private fun notifyUser(msgResId: Int) {
        Toast.makeText(context, msgResId, Toast.LENGTH_SHORT).show()
    }
}
