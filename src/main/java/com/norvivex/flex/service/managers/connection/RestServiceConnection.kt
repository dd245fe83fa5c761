/*
 * Decides from the current user's config flags whether the LWP server and the map tool server
 * should be connected, and drives their connectors to match. Each decision goes into its own
 * BehaviorSubject. Each subject is deduplicated and then either connects its connector with the
 * gateway from gatewayConnector or disconnects it. A registered connection observer plays or stops
 * a connection-lost sound, and after a loss followed by synchronisation it pushes the LWP flags
 * again. stop() completes the subjects, stops every connector, unregisters the observer and
 * disposes the subscriptions.
 */
package com.norvivex.flex.service.managers.connection

import android.content.Context
import android.preference.PreferenceManager
import android.util.Log

import com.norvivex.flex.features.SMHelpers
import com.norvivex.flex.service.ServiceManagers
import com.norvivex.flex.service.connection.ConnectionConfig
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.connection.rest.GatewayConnector
import com.norvivex.flex.service.managers.connection.rest.LwpServerConnector
import com.norvivex.flex.service.managers.connection.rest.MaptoolServerConnector
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.User
import com.norvivex.flex.utils.LifeCycle
import com.norvivex.flex.utils.setAdd

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject

import java.util.concurrent.atomic.AtomicBoolean

class RestServiceConnection(private val context: Context, private val connectionConfig: ConnectionConfig) : LifeCycle() {

    companion object {
        private val TAG: String = RestServiceConnection::class.java.simpleName
        /**
         * LWP is enabled as soon as any one of these flags equals "1".
         */
        private val LWP_CONDITION = listOf("allow_lone_worker")
        /**
         * The map tool is enabled only when all three flags are true.
         */
        private val MAPTOOL_CONDITION = listOf("allow_cad", "allow_sl", "allow_guard_tours")
    }

    /**
     * Set when the connection-off sound starts and cleared on Connected, so repeated
     * ConnectionLost events do not restart the sound.
     */
    @Volatile
    private var isPlaying = false

    /**
     * Being BehaviorSubjects, these keep the latest decision and replay it to any later
     * subscriber.
     */
    val lwpServerStatus = BehaviorSubject.create<Boolean>()
    val maptoolServerStatus = BehaviorSubject.create<Boolean>()

    val lwpServer = LwpServerConnector()

    val maptoolServer = MaptoolServerConnector()

    val gatewayConnector = GatewayConnector()

    private val mAudioManager = ServiceManagers.get(NorvivexAudioManager::class.java)

    private val disposables = CompositeDisposable()

    private val lock = Object()
    /**
     * Marks that a ConnectionLost was seen; it is consumed once, at the next Synchronised state.
     */
    private val wasDisconnect = AtomicBoolean(false)

    private val mObserver = object : IConnectionObserver {
        override fun onConnectionStateChanged(connection_state: IConnectionState) {
            this@RestServiceConnection.onConnectionStateChanged(connection_state)
        }
    }

    init {
        Log.i(TAG, "=>init CHECK_CONN")
        // Every user change re-evaluates both servers through onUserChange.
        ServiceManagers
                .get(UserManager::class.java)
                ?.currentUserObservable()
                ?.compose(bindToLifecycle())
                ?.subscribe(this::onUserChange)
                .also { disposables.setAdd(it) }

        gatewayConnector.connect(context,connectionConfig )

        lwpServerStatus
                .doOnNext {
                    if (!it) {
                        lwpServer.setStatus(5)
                    }
                }
                .compose(bindToLifecycle())
                .distinctUntilChanged()
                .subscribe {
                    if (it) {
                        // The first gateway value is used to connect; an error disconnects the
                        // server instead.
                        gatewayConnector.gateway
                                .toSingle()
                                .subscribe({   lwpServer.connect(context,it)}, {
                                    lwpServer.disconnect()
                                })
                    } else {
                        System.out.println("state changed rest serv lwp server connector DISconnect")
                        lwpServer.disconnect()
                    }
                }
                .also { disposables.setAdd(it) }

        maptoolServerStatus
                .compose(bindToLifecycle())
                .distinctUntilChanged()
                .subscribe {
                    if (it) {
                        gatewayConnector.gateway
                                .toSingle()
                                .subscribe({ gate -> maptoolServer.connect(gate) }, { maptoolServer.disconnect() })
                    } else {
                        maptoolServer.disconnect()
                    }
                }
                .also { disposables.setAdd(it) }

        ServiceManagers.registerObserver(mObserver)
    }

    fun reconnect() {

    }

    override fun stop() {
        Log.i(TAG, "=>stop CHECK_CONN")
        super.stop()
        synchronized(lock) {
            mAudioManager?.stopEventSound(NorvivexAudioManager.CONNECTION_OFF)
            // Completing the subjects ends their status subscriptions before the connectors
            // themselves are stopped.
            lwpServerStatus.onComplete()
            maptoolServerStatus.onComplete()

            lwpServer.stop()
            maptoolServer.stop()
            gatewayConnector.stop()
            ServiceManagers.unregisterObserver(mObserver)
        }
        // This runs outside the lock and disposes the user, status and resync subscriptions.
        disposables.dispose()
        Log.i(TAG, "<=stop")
    }

    private fun onUserChange(user: User): Unit {
        checkLwp(user)
        checkMaptool(user)
    }

    // The map tool server is enabled only when every condition flag is set
    private fun checkMaptool(user: User) {
        // For example, with allow_cad and allow_sl true but allow_guard_tours unset, c is 2, which
        // is less than 3, so false is emitted.
        var c = 0
        MAPTOOL_CONDITION.forEach { flag -> if (user.getBooleanConfig(flag) == true) c++ }
        maptoolServerStatus.onNext(c >= MAPTOOL_CONDITION.size)
    }

    private fun checkLwp(user: User) {
        // For example, allow_lone_worker equal to "1" emits true and returns at once; any other
        // value falls through to false.
        LWP_CONDITION.forEach { flag ->
            if (user.getConfig(flag) == "1") {
                lwpServerStatus.onNext(true)
                return@checkLwp
            }
        }
        lwpServerStatus.onNext(false)
    }

    fun onConnectionStateChanged(state: IConnectionState) {
        // The sound plays only if the "eventsounds" preference (default true) and the user's
        // "connection_alarm" config (default "1") both allow it, and only if it is not already
        // playing.
        if (state.state == IConnectionState.State.ConnectionLost) {
            wasDisconnect.set(true)
            lwpServer.lostConnection()
            val alarmsEnable = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("eventsounds", true)
            val mUserManager = ServiceManagers.get(UserManager::class.java)
            val soundEnabler = "1" == mUserManager?.currentUser?.getConfig("connection_alarm", "1")
            if (alarmsEnable && soundEnabler && !isPlaying) {
                mAudioManager?.stopPlayingAudio()
                mAudioManager?.playEventSound(NorvivexAudioManager.CONNECTION_OFF, false, true)
                isPlaying = true
            }
        }

        if (state.state == IConnectionState.State.Connected) {
            mAudioManager?.stopEventSound(NorvivexAudioManager.CONNECTION_OFF)
            isPlaying = false
        }

        // compareAndSet makes the LWP state refresh run once per loss, however many Synchronised
        // events follow.
        if (state.state == IConnectionState.State.Synchronised && wasDisconnect.compareAndSet(true, false)) {
            //normalize UI lwp state
            gatewayConnector.gateway.subscribe {
                Log.i("lonewworkerfeature", "rest server conn lwpServer.connectInner(context, it)")
                it.connectionRepository .updateLwpUserState(SMHelpers.lwpEnabledFlags)

            }.also { disposables.setAdd(it) }
        }
    }
}
