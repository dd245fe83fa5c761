/*
 * Decides whether the lone-worker manager should run by combining the charging state, the user
 * properties and the dispatcher state, and publishes the outcome as an integer status code.
 * connect() builds that combined subscription. Each emission runs a chain of checks that writes a
 * status and returns whether to run. The subscriber then either starts the manager through
 * connectInner or stops it through deactivate. The AtomicBoolean connected keeps start and stop
 * from running twice, and stop() ends the connector for good by completing its subjects.
 */
package com.norvivex.flex.service.managers.connection.rest

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.norvivex.connectiongateway.IConnectionGateway
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.SMHelpers
import com.norvivex.flex.features.emergency.EmergencyCallFeature
import com.norvivex.flex.loneworker.mvp.presenter.LwpManager
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.managers.battery.IBatteryManager
import com.norvivex.flex.service.managers.server_config.ServerConfigManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.IterableUtils
import com.norvivex.flex.utils.LifeCycle
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Function3
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.atomic.AtomicBoolean

class LwpServerConnector : LifeCycle() {

    /**
     * Created on the first successful connectInner and kept after stops, so later activations call
     * start() on the same instance.
     */
    private var lwp: LwpManager? = null

    internal val emFeature = FeatureHelper(EmergencyCallFeature::class.java)

    /**
     * An emission here ends every stream handed out by lwpManager().
     */
    private val pause = PublishSubject.create<Int>()
    private val lwpManager = PublishSubject.create<LwpManager>()
    /**
     * Starts at DISABLED_BY_TLION, so hasValue() stays true until stop() completes the subject;
     * the hasValue() guards below only fail after that.
     */
    private val statusInner: BehaviorSubject<Int> = BehaviorSubject.createDefault(DISABLED_BY_TLION)

    /**
     * True while the manager is considered running; compareAndSet makes repeated connect and
     * disconnect calls no-ops.
     */
    private val connected = AtomicBoolean(false)
    private val compositeDisposable = CompositeDisposable()

    /**
     * Replays the existing manager first when lwp is not null, then any manager created later,
     * until pause emits or the lifecycle ends.
     */
    fun lwpManager(): Observable<LwpManager> {
        return lwpManager
                .startWith(IterableUtils.notNullArray(lwp))
                .takeUntil(pause)
                .compose(this.bindToLifecycle())
    }

    /**
     * As a BehaviorSubject, each new subscriber first gets the latest status, delivered on the
     * main thread.
     */
    fun getStatus(): Observable<Int> {
        return statusInner.observeOn(AndroidSchedulers.mainThread())
    }

    @SuppressLint("CheckResult")
    fun connect(context: Context, connectionGateway: IConnectionGateway) {
        Log.i("lonewworkerfeature", "lwp man connect")

        // Disposes the subscriptions from a previous connect so they don't pile up; a cleared
        // CompositeDisposable still accepts new ones.
        compositeDisposable.clear()
        val compositeDisposable = compositeDisposable

        // IBatteryManager must be registered, or the !! below throws before anything is
        // subscribed. combineLatest waits until all three sources have emitted once, then re-runs
        // the checks on every change.
        val batteryManager = ServiceManagers.get(IBatteryManager::class.java)

        // COMBINE all the following observables
        val combinedObservable : Observable<Boolean> = Observable.combineLatest(
            batteryManager!!.charging.distinctUntilChanged(),
            connectionGateway.connectionRepository.userProperties,
            connectionGateway.connectionRepository.dispatchers,
            Function3<Boolean, LwpUserProperties, LwpDispatcher, Boolean> { charging, p, dispatcher ->
                Log.i("lonewworkerfeature", "lwp man charging->"+charging + " enabled -> " + p.enabled+
                                             " active-> " + p.active + " vehicle -> " + p.vehicle +
                                             " dispatcher-> " + dispatcher.status)

                // Checks run in priority order and the first match decides. This branch and the
                // next publish DISABLED even when it is already the current value; the later
                // branches skip duplicates.
                val isTaSettingTurnOff = !SMHelpers.serverLwpEnabledFlag
                if (isTaSettingTurnOff) {
                    Log.i("lonewworkerfeature", "lwp man disabled")
                    statusInner.onNext(DISABLED)
                    return@Function3 false
                }

                // Only an explicit false disables here; any other value falls through to the later
                // checks.
                val isLwpAdminDisabled = p.enabled == false
                if (isLwpAdminDisabled) {
                    Log.i("lonewworkerfeature", "lwp man disabled")
                    statusInner.onNext(DISABLED)
                    return@Function3 false
                }

                // For example, disableOnCharging true while charging is true gives
                // DISABLED_BY_CHARGING and false, whatever the other properties say.
                val isLwpDisabledWhenCharging = p.disableOnCharging && charging
                if (isLwpDisabledWhenCharging) {
                    Log.i("lonewworkerfeature", "lwp man inactive because of charging")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != DISABLED_BY_CHARGING) {
                            statusInner.onNext(DISABLED_BY_CHARGING)
                        }
                    }
                    return@Function3 false
                }

                // The server config flag is read again on every emission, so a config change takes
                // effect with the next property or battery update.
                val isDeactivatedWithRequiredDispatcher = requireDispatcherFlag && !dispatcher.status
                if (isDeactivatedWithRequiredDispatcher) {
                    Log.i("lonewworkerfeature", "lwp man inactive because of NO dispatcher")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != DISPATCHERS_OFF) {
                            statusInner.onNext(DISPATCHERS_OFF)
                        }
                    }
                    return@Function3 false
                }

                // all requirements are met - now look for reasons to ACTIVATE

                val isVehicleOnAndLwpWillAutomaticallyActivateLater = p.vehicle
                // Vehicle mode activates on its own, without needing the active flag.
                if (isVehicleOnAndLwpWillAutomaticallyActivateLater) {
                    Log.i("lonewworkerfeature", "man state active because of vehicle")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != ACTIVE) {
                            statusInner.onNext(ACTIVE)
                        }
                    }
                    return@Function3 true
                }

                val isEnabledAndActivatedManually = p.enabled == true && p.active == true
                if (isEnabledAndActivatedManually) {
                    Log.i("lonewworkerfeature","active")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != ACTIVE) {
                            statusInner.onNext(ACTIVE)
                        }
                    }
                    return@Function3 true
                }

                val isPermittedBecauseNotVehicleAndNotDispatcher = p.isLwpPermitted
                if (isPermittedBecauseNotVehicleAndNotDispatcher) {
                    Log.i("lonewworkerfeature", "lwp man active isLwpPermitted")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != ACTIVE) {
                            statusInner.onNext(ACTIVE)
                        }
                    }
                    return@Function3 true
                }

                // Reached only when isLwpPermitted is false; the status becomes INACTIVE.
                val isNotPermitted = !p.isLwpPermitted
                if (isNotPermitted) {
                    Log.i("lonewworkerfeature", "lwp man inactive !isLwpPermitted")
                    if (statusInner.hasValue()) {
                        if (statusInner.value != INACTIVE) {
                            statusInner.onNext(INACTIVE)
                        }
                    }
                }

                return@Function3 false
            }
        )
        // The checks and this subscriber run on an io thread, because there is no observeOn.
        val disposable = combinedObservable.subscribeOn(Schedulers.io()).subscribe(
                { b : Boolean ->
                    Log.i("lonewworkerfeature", "call to connectInner/disconnectInner "+b)

                    // Example: true with status ACTIVE calls connectInner; false with status
                    // DISABLED calls deactivate(DISABLED). Each non-active emission stops the
                    // manager and publishes its status again.
                    if (b &&
                        (statusInner.hasValue() && statusInner.value == ACTIVE )
                    ) {
                        Log.i("lonewworkerfeature", "call to connectInner")
                        connectInner(context, connectionGateway)
                    } else if ((statusInner.hasValue() && statusInner.value != ACTIVE)) {
                        Log.i("lonewworkerfeature", "call to deactivate")
                        deactivate(statusInner.value!!)
                    }
                },
                { throwable ->
                    CrashSilentHandler(throwable)
                }
        )

        compositeDisposable.add(disposable)

        val userManager = ServiceManagers.get(UserManager::class.java)

        // Release events count only when their id matches the current user's id; with no current
        // user, all of them are filtered out.
        compositeDisposable.add(
                connectionGateway.eventsRepository.updateUserRelease()
                        .compose(this.bindToLifecycle())
                        .filter { release -> userManager?.currentUser?.let { release.id == it.id.toLong() } ?: false }
                        .subscribe(
                                { release ->
                                    if (connected.compareAndSet(true, true)) {
                                        Log.i("lonewworkerfeature", "call to disconnect because of updateUserRelease")
                                        disconnectInner(false)
                                    }
                                },
                                Throwable::printStackTrace
                        )
        )
    }

    internal fun connectInner(context: Context, connectionGateway: IConnectionGateway) {
        emFeature.wt { feature ->
            // try to re-connect
            Log.i("lonewworkerfeature", "connectInner new lwp")

            // Only the call that flips connected from false to true does any work, so a repeated
            // ACTIVE result doesn't restart the manager.
            if (connected.compareAndSet(false, true)) {
                Log.i("lonewworkerfeature", "connectInner new lwp start")
                val isEmergencyStarted = feature.isEmergencyStarted
                val dialogPresenter = feature.emergencyDialogPresenter

                // The new manager shares statusInner, and its callback calls
                // deactivate(DISCONNECTED). feature.emergencyManager must be non-null here, or the
                // !! throws.
                if (null == lwp) {
                    lwp = LwpManager(statusInner, context, dialogPresenter, dialogPresenter, dialogPresenter, feature.emergencyManager!!,
                            isEmergencyStarted,
                            {
                                Log.i("lonewworkerfeature", "lwp man deactivate lwpmanager "+INACTIVE)
                                deactivate(DISCONNECTED)
                            }, connectionGateway)
                    // Publishes the new manager to current lwpManager() subscribers; later
                    // subscribers get it through startWith.
                    lwpManager.onNext(lwp!!)
                } else {
                    lwp?.start()
                }
                Log.i("lonewworkerfeature", "connectInner new lwp end")
            }
        }
    }

    /**
     * False when no ServerConfigManager is registered or the lwp_disp value is null; otherwise it
     * is that value.
     */
    private val requireDispatcherFlag : Boolean
        get() {
            val serverConfigManager = ServiceManagers.get(ServerConfigManager::class.java)
            return if (serverConfigManager?.getBooleanConfig("lwp_disp") != null) serverConfigManager.getBooleanConfig("lwp_disp") ?: false else false
        }

    /**
     * Does nothing unless connected was true. status decides whether DISCONNECTED is published
     * after the manager stops.
     */
    private fun disconnectInner(status: Boolean) {
        if (connected.compareAndSet(true, false)) {
            Log.i("lonewworkerfeature", "man disconnectInner")
            if (null != lwp) {
                lwp?.stop()
            }
            if (status) {
                statusInner.onNext(DISCONNECTED)
            }
        }
    }
    /**
     * Unlike disconnectInner, this always stops the manager and publishes the status, even when it
     * was not connected.
     */
    internal fun deactivate(status: Int) {
        connected.set(false)
        Log.i("lonewworkerfeature", "man deactivate($status)")
        if (null != lwp) {
            lwp?.stop()
        }
        statusInner.onNext(status)
    }

    fun disconnect() {
        disconnectInner(true)
    }

    /**
     * Marks the connector as not running and publishes LOST_NETWORK, but leaves lwp running; the
     * next connectInner calls start() on it again.
     */
    fun lostConnection() {
        if (connected.compareAndSet(true, false)) {
            Log.i("lonewworkerfeature", "man lostConnection")
            statusInner.onNext(LOST_NETWORK)
        }
    }

    /**
     * Publishes any code directly, skipping the checks in connect().
     */
    fun setStatus(status: Int) {
        statusInner.onNext(status)
    }

    /**
     * Subscriptions are cleared first so the checks cannot reactivate the manager. disconnect()
     * may then publish DISCONNECTED. Only after that are the subjects completed, and later onNext
     * calls are ignored.
     */
    override fun stop() {
        Log.i("lonewworkerfeature", "lwp man stop()")
        compositeDisposable.clear()
        disconnect()

        statusInner.onComplete()
        lwpManager.onComplete()
        pause.onComplete()

        super.stop()
    }

    /**
     * Status codes carried by statusInner and exposed through getStatus().
     */
    companion object {
        const val CONNECTED = 0
        const val DISCONNECTED = 1
        const val NOT_ACTIVE = 2
        const val DISABLED = 3 // connection service flag or server LWP setting are not enabled
        const val DISABLED_BY_CHARGING = 4
        const val DISABLED_BY_TLION = 5
        const val ACTIVE = 6
        const val INACTIVE = 7
        const val DISPATCHERS_OFF = 8
        const val LOST_NETWORK = 9
    }
}
