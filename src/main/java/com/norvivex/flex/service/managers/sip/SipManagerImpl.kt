/*
 * Runs a session state machine whose resting state is SessionFinished and lets other components
 * attach callbacks, keyed by tag, that are applied to each newly built finished state. Adding or
 * removing a callback fires EventUpdateFinishState, and the finished state answers it by entering
 * a fresh SessionFinished, so the callbacks that are currently registered run again. start()
 * watches two emergency flags: when either emits true, the session is finished and a CallEnd
 * message goes out over TCP. Managers are resolved lazily, with injected ones preferred over the
 * globally registered ones.
 */
package com.norvivex.flex.service.managers.sip

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.managers.connection.ConnectionManager
import com.norvivex.flex.service.managers.ptt.PttManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.setAdd
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState
import com.norvivex.flex.utils.state_mashine.StateMachine
import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap

class SipManagerImpl(
        val emergencyCallFeature: FeatureHelper<EmergencyCallFeature> = FeatureHelper(EmergencyCallFeature::class.java),
        connectionManagerParam: ConnectionManager? = null,
        userManagerParam: UserManager? = null,
        pttManagerParam: PttManager? = null,
        statesScheduler: Scheduler = AndroidSchedulers.mainThread(),
        eventsScheduler: Scheduler = Schedulers.io(),
        timerScheduler: Scheduler = Schedulers.computation()
) : StateMachine(statesScheduler, eventsScheduler, timerScheduler), SipManager {

    val TAG = SipManagerImpl::class.java.simpleName

    //#services

    // Injected managers take precedence over the globally registered ones
    private val connectionManager by lazy { connectionManagerParam ?: ServiceManagers.get(ConnectionManager::class.java)!! }
    private val userManager by lazy { userManagerParam ?: ServiceManagers.get(UserManager::class.java)!! }
    private val pttManager by lazy { pttManagerParam ?: ServiceManagers.get(PttManager::class.java)!! }

    //#core state variables
    val finishStatesMap = ConcurrentHashMap<String, (SessionState) -> Unit>()

    //#initialization
    init {
        // Building SessionFinished runs its init, which reads finishStatesMap; that field is
        // declared above this block, so it already exists (empty) here.
        state(SessionFinished())
        enableLogging(TAG)
    }

    fun start() {
        emergencyCallFeature.use { feature ->
            compositeDisposable.setAdd(feature.isEmergencyStarted
                    .mergeWith(feature.isIncomingEmergencyStarted)
            .filter { it }
            .doOnNext { finishSession() }
            .subscribe({
                // doOnNext has already finished the session by the time CallEnd is sent; the empty
                // error handler means a stream error ends the subscription without being rethrown.
                connectionManager.sendTcpMessage(NorvivexProtocol.MessageType.CallEnd, NorvivexProto.CallEnd.newBuilder())
            }, {}))
        }
    }

    //#logic

    override fun addSessionFinishedState(TAG: String, init: (SessionState) -> Unit) {
        // The same lock guards the iteration in SessionFinished's init, so these writes never
        // change the map while it is being walked.
        synchronized(finishStatesMap) {
            finishStatesMap[TAG] = init
            fire(EventUpdateFinishState())
        }
    }

    /**
     * Removing a tag that was never added still fires the update.
     */
    override fun removeSessionFinishedState(TAG: String) {
        synchronized(finishStatesMap) {
            finishStatesMap.remove(TAG)
            fire(EventUpdateFinishState())
        }
    }

    override fun finishSession() {
        // PTT is requested off before the state switches.
        pttManager.requestPtt(false, -1)
        state(SessionFinished())
    }

    override fun stop() {
        state(SessionFinished())
        super.stop()
        emergencyCallFeature.pause()
    }

    override fun isFinished(): Boolean {
        // True for any SessionFinished instance, not one in particular.
        return currentState() is SessionFinished
    }


    //#events
    class EventUpdateFinishState : SessionEvent

    //#states
    inner class SessionFinished : SessionState() {

        //#initialization
        init {
            // Handling the update by creating a new SessionFinished reapplies every registered
            // callback to that new state.
            event(EventUpdateFinishState::class) {
                state(SessionFinished())
            }

            synchronized(finishStatesMap) {
                finishStatesMap.values.forEach { it.invoke(this) }
            }
        }
    }
}
