/*
 * Drives a client connection through disconnected, connecting, connected, synchronised,
 * reconnecting and rejected states, and reports each step to the NorvivexConnectionHost. Public
 * calls and callbacks from the session and protocol do no work themselves: they only fire events,
 * and the current SessionState decides what to do with each event it registers. A single mutable
 * currentConfig holds the latest settings, while each state keeps its own copy, so a connect
 * attempt can notice that the settings changed after it began and start over. Connecting builds a
 * NorvivexConnection, a NorvivexProtocol and a session thread, and clean() tears all three down
 * before most new attempts. Failed attempts mostly loop through StateReconnecting with a growing
 * delay, while server rejects either stop at logout or retry, depending on the reason.
 */
package com.norvivex.flex.service.connection

import android.content.Context
import android.os.Build
import android.util.Log
import com.norvivex.flex.Globals
import com.norvivex.flex.R
import com.norvivex.flex.Settings
import com.norvivex.flex.NorvivexProto.Authenticate
import com.norvivex.flex.NorvivexProto.Reject
import com.norvivex.flex.NorvivexProto.Version
import com.norvivex.flex.service.NorvivexConnection
import com.norvivex.flex.service.NorvivexConnectionHost
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.NorvivexProtocol.MessageType
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.Utils
import com.norvivex.flex.utils.state_mashine.SessionEvent
import com.norvivex.flex.utils.state_mashine.SessionState
import com.norvivex.flex.utils.state_mashine.StateMachine
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.ConnectException
import java.net.UnknownHostException
import java.security.GeneralSecurityException
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLHandshakeException

/**
 * Implements IReconnectLoop by turning each interface call into an event for the state machine;
 * every state class is inner so it can reach the shared session fields, currentConfig and
 * connectionHost.
 */
class ReconnectLoop(private val connectionHost: NorvivexConnectionHost) : StateMachine(Schedulers.io(), Schedulers.io()), IReconnectLoop {
    //region event

    class EventChangeConfig(val connectionConfig: ConnectionConfig) : SessionEvent
    class EventCheck : SessionEvent
    class EventReconnect : SessionEvent
    class EventDisconnect : SessionEvent
    class EventStart(val ctx: Context, val config: ConnectionConfig) : SessionEvent
    /**
     * The reject type may be null; reasonFromReject turns null into the unexpected-reject reason.
     */
    class EventOnReject(val r: Reject.RejectType?) : SessionEvent
    /**
     * Carries the exception from the session's disconnect callback; null is allowed and is logged
     * and reported like any unmatched exception.
     */
    class EventOnDisconnect(val e: Exception?) : SessionEvent
    class EventOnSynchronise : SessionEvent

    //endregion event

    internal val TAG = ReconnectLoop::class.java.simpleName

    /**
     * The one live copy of the settings, changed in place by update() on start and config-change
     * events; states keep copies taken with copy(), so comparing a state's config with this one
     * through != shows whether the settings changed after that state was created.
     */
    private val currentConfig = ConnectionConfig()

    init {
        enableLogging(TAG)
        // The initial StateDisconnected runs its onSet at once, reporting disconnected and calling
        // clean(), which returns early because no protocol exists yet.
        state(StateDisconnected())
    }

    override fun changeConfig(connectionConfig: ConnectionConfig) {
        fire(EventChangeConfig(connectionConfig))
    }

    override fun check()// checks if active session is alive
    {
        fire(EventCheck())
    }

    override fun reconnect()// reconnecting while connected
    {
        // Handled in the connecting, connected and synchronised states: connecting and
        // synchronised move to StateReconnecting, connected moves to StateConnecting, all with a
        // copy of currentConfig.
        fire(EventReconnect())
    }

    override fun disconnect() {
        fire(EventDisconnect())
    }

    override fun start(ctx: Context, config: ConnectionConfig) {
        fire(EventStart(ctx, config))
    }

    /**
     * Session, its protocol and the thread returned by session.start are set together by connect()
     * and cleared together by clean().
     */
    internal var session: NorvivexConnection? = null
    internal var sessionThread: Thread? = null
    internal var protocol: NorvivexProtocol? = null

    var dispose: Disposable? = null
    /**
     * Set true once the server has synchronised and false on logout; StateConnecting passes it on
     * so the next Authenticate says whether this is a reconnect.
     */
    var reConnect: Boolean = false

    override fun logout() {
        Log.i(TAG, "=>logout")
        connectionHost.setConnectionState(NorvivexConnectionHost.STATE_LOGOUT, NorvivexConnectionHost.REASON_NO_REASON)
        disconnect()
        // The state machine is sent to StateDisconnected and clean() also runs on an io thread;
        // clean() is synchronized and returns early once protocol is null, so whichever call comes
        // second does nothing.
        dispose = Observable.just(1)
                .observeOn(Schedulers.io())
                .subscribe({
                    clean()
                    dispose?.dispose()
                }, { e ->
                    CrashSilentHandler(e)
                })
        reConnect = false
        Log.i(TAG, "<=logout")
    }

    /**
     * Passed to NorvivexConnection as its disconnect callback; it only fires an event, so the
     * current state, not the caller, decides the reaction.
     */
    private fun onDisconnect(e: java.lang.Exception?) {
        fire(EventOnDisconnect(e))
    }

    /**
     * Any exception from building or starting the connection reaches the calling state, which
     * treats it as a failed attempt; session and protocol may already be assigned then and are
     * released by a later clean().
     */
    internal fun connect(conf: ConnectionConfig, context: Context) {
        session = NorvivexConnection({ onDisconnect(it) }, conf.address, conf.port)
        protocol = NorvivexProtocol(ReconnectLoopProtocolCallback(), session, context)
        sessionThread = session?.start(protocol)
    }

    /**
     * Synchronized because logout runs it on an io thread while states call it as well; the null
     * protocol check makes repeated calls harmless.
     */
    @Synchronized
    internal fun clean() {
        if (protocol == null) {
            return
        }

        // join() blocks the caller until the session thread has ended, so the protocol is stopped
        // and the session disconnected first, and the fields are cleared only after the thread is
        // gone.
        protocol?.stop()
        protocol = null

        Log.i(TAG, "clean()")

        session?.disconnect()

        try {
            sessionThread?.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        session = null
        sessionThread = null
    }


    /**
     * Called from StateConnected once the connection is up; the Version message goes out before
     * Authenticate.
     */
    internal fun sendAuthentication(conf: ConnectionConfig, context: Context, isReconnect: Boolean) {
        val version = Version.newBuilder()
        version.version = Globals.PROTOCOL_VERSION
        var release = context.getString(R.string.app_version_name)

        // With app_version_name "2.4" and version "beta", release becomes "2.4-TFa-BETA" in the
        // normal mode or "2.4-TFPTT-BETA" in PTT mode.
        release += if (Settings(context).isAppModePTT) {
            "-TFPTT-"
        } else {
            "-TFa-"
        }

        release += context.getString(R.string.version).uppercase(Locale.getDefault())
        version.release = release
        version.osVersion = "Android ${Build.VERSION.RELEASE}"

        val auth = Authenticate.newBuilder()
                .setUsername(conf.user)
                .setPassword(conf.password)
                .setDeviceId(conf.deviceId)
                .setReconnect(isReconnect)
                .setDeviceKey("IMEI:" + Utils.getIMEI(context))

        // Each Globals filter list is copied into its own repeated field; an empty list adds
        // nothing.
        for (prId in Globals.configFilterSelf) {
            auth.addConfigFilterSelf(prId)
        }

        for (prId in Globals.configFilterAll) {
            auth.addConfigFilterAll(prId)
        }

        for (prId in Globals.configFilterOffline) {
            auth.addConfigFilterOffline(prId)
        }

        // the password is left out of the log
        Log.i(TAG, auth.clone().clearPassword().toString())

        // The builders are passed as they are; if session is null nothing is sent and no error is
        // raised.
        session?.sendTcpMessage(MessageType.Version, version)
        session?.sendTcpMessage(MessageType.Authenticate, auth)
    }


    /**
     * Idle state, entered at startup and on disconnect; only start and config changes are handled
     * here.
     */
    inner class StateDisconnected : SessionState() {// + state after logged out
        init {
            onSet {
                Log.i(TAG, "StateDisconnected")

                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_NO_REASON)
                clean()
            }

            event(EventStart::class) {
                Log.i(TAG, "StateDisconnected->EventStart")
                // update() merges the start config into currentConfig and the new state gets a
                // copy, so later changes leave this attempt's config untouched.
                currentConfig.update(it.config)
                state(StateConnecting(it.ctx, currentConfig.copy()))
            }

            event(EventChangeConfig::class) {
                Log.i(TAG, "StateDisconnected->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }
        }
    }


    /**
     * reason is a host reason code produced by reasonFromReject.
     */
    inner class StateRejected(context: Context, reason: Int) : SessionState() //connection established and rejected
    {
        init {
            onSet {
                Log.i(TAG, "StateRejected-> " + reason)
                clean()
                // Disconnected is always reported first, so for the final reasons below the host
                // sees disconnected and then logout with the same reason.
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_DISCONNECTED, reason)

                // These six reasons are final: the host is told to log out and no retry follows.
                // Any other reason, such as a wrong version or an unexpected reject, retries at
                // once with a copy of the current config.
                if (reason == NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_USERNAME_OR_PASSWORD ||
                    reason == NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_SERVER ||
                    reason == NorvivexConnectionHost.REASON_SERVER_REJECT_EXPIRED_PASSWORD ||
                    reason == NorvivexConnectionHost.REASON_SERVER_REJECT_USERNAME_IN_USE ||
                    reason == NorvivexConnectionHost.REASON_SERVER_REJECT_USER_BAN ||
                    reason == NorvivexConnectionHost.REASON_SERVER_REJECT_SERVER_FULL) {
                    connectionHost.setConnectionState(NorvivexConnectionHost.STATE_LOGOUT, reason)
                } else {
                    state(StateConnecting(context, currentConfig.copy()))
                }

            }

            event(EventStart::class) {
                Log.i(TAG, "StateRejected->EventStart")
                currentConfig.update(it.config)
                state(StateConnecting(it.ctx, currentConfig.copy()))
            }
            event(EventChangeConfig::class) {
                Log.i(TAG, "StateRejected->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }
        }
    }

    /**
     * Maps a reject type to a host reason; null or any type not listed falls through to the
     * unexpected-reject reason after logging it.
     */
    private fun reasonFromReject(r: Reject.RejectType?): Int {

        when (r) {
            Reject.RejectType.WrongVersion -> return NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_VERSION
            Reject.RejectType.WrongUserPW -> return NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_USERNAME_OR_PASSWORD
            Reject.RejectType.WrongServerPW -> return NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_SERVER
            Reject.RejectType.ServerFull -> return NorvivexConnectionHost.REASON_SERVER_REJECT_SERVER_FULL
            Reject.RejectType.UsernameInUse -> return NorvivexConnectionHost.REASON_SERVER_REJECT_USERNAME_IN_USE
            Reject.RejectType.ServerBan -> return NorvivexConnectionHost.REASON_SERVER_REJECT_USER_BAN
            Reject.RejectType.ExpiredPassword -> return NorvivexConnectionHost.REASON_SERVER_REJECT_EXPIRED_PASSWORD
            else -> {
            }
        }

        Log.i(TAG, "reasonFromReject-> " + r)
        return NorvivexConnectionHost.REASON_UNEXPECTED_REJECT_FROM_SERVER
    }

    /**
     * Maps a failure to a reason code. The NorvivexConnection exceptions are matched by identity,
     * and null or anything unmatched gives 6.
     */
    private fun reasonFromException(e: Exception?): Int {
        return if (e is ConnectException || e is SSLHandshakeException || e is UnknownHostException) {
            NorvivexConnectionHost.REASON_SERVER_NOT_REACHABLE
        } else if (e is GeneralSecurityException) {
            NorvivexConnectionHost.REASON_SECURITY_ERROR
        } else if (e == NorvivexConnection.ExceptionConnectionLost) {
            NorvivexConnectionHost.REASON_CONNECTION_LOST
        } else if (e == NorvivexConnection.ExceptionServerEncryptionMismatch) {
            NorvivexConnectionHost.REASON_ENCRYPTION_MISMATCH
        } else if (e == NorvivexConnection.ExceptionServerVersonMismatch) {
            NorvivexConnectionHost.REASON_VERSION_MISMATCH
        } else {
            Log.i(TAG, "reasonFromException-> " + e?.message)
            NorvivexConnectionHost.REASON_UNEXPECTED_ERROR_DURING_CONNECTION
        }
    }

    /**
     * Makes one connect attempt as soon as it is entered; conf is the copy taken when the state
     * was created.
     */
    inner class StateConnecting(context: Context, conf: ConnectionConfig) : SessionState() {

        init {
            onSet {
                Log.i(TAG, "StateConnecting")
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTING, NorvivexConnectionHost.REASON_NO_REASON)

                try {
                    connect(conf, context)
                    // If a config change arrived during connect(), the attempt is already
                    // outdated, so it moves to StateReconnecting, which cleans up and connects
                    // again with the new settings.
                    if (conf != currentConfig) {
                        state(StateReconnecting(context, currentConfig))
                    } else {
                        // reConnect tells the server whether a synchronised session existed before
                        // this attempt.
                        state(StateConnected(context, conf, reConnect))
                    }

                } catch (e: Exception) {
                    val errorReason = reasonFromException(e)

                    // A ConnectException whose message contains "timeout" is reported to the host
                    // as logout with its reason and no new state is set; every other failure goes
                    // to StateReconnecting with the same config.
                    if (e is ConnectException && e.message?.contains("timeout") == true) {
                        connectionHost.setConnectionState(NorvivexConnectionHost.STATE_LOGOUT, errorReason)
                    } else {
                        Log.i(TAG, "StateConnecting-> exception -> " + e.message + " reason-> " + errorReason)
                        state(StateReconnecting(context, conf))
                    }

                }
            }

            event(EventChangeConfig::class) {
                Log.i(TAG, "StateConnecting->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }

            event(EventOnReject::class) {
                Log.i(TAG, "StateConnecting->EventOnReject")
                state(StateRejected(context, reasonFromReject(it.r)))
            }

            event(EventCheck::class) {
                Log.i(TAG, "StateConnecting->EventCheck")
                session?.check()
            }

            // Restarting while connecting tears down the half-built session before a fresh
            // StateConnecting with the merged config.
            event(EventStart::class) {
                Log.i(TAG, "StateConnecting->EventStart")
                currentConfig.update(it.config)
                clean()
                state(StateConnecting(it.ctx, currentConfig.copy()))
            }

            event(EventReconnect::class) {
                Log.i(TAG, "StateConnecting->EventReconnect")
                state(StateReconnecting(context, currentConfig.copy()))
            }

            event(EventDisconnect::class) {
                Log.i(TAG, "StateConnecting->EventDisconnect")
                state(StateDisconnected())
            }
        }
    }

    /**
     * Reconnects with a delay that grows with the number of failures. Re-entering through
     * state(this, ...) keeps this instance and its counter, while any transition that creates a
     * new StateReconnecting starts counting from zero.
     */
    inner class StateReconnecting(context: Context, conf: ConnectionConfig) : SessionState() {

        var reconnectTry: Int = 0

        private fun reconnectTimeout(reconnectTry: Int): Long {
            return if (reconnectTry in 0..2) {
                0 //immediate
            } else if (reconnectTry in 3..5) {
                1000
            } else if (reconnectTry in 6..8) {
                5000
            } else
                10000
        }

        init {
            onSet {
                Log.i(TAG, "StateReconnecting->" + reconnectTry)
                // Incremented before the attempt, so the first failure uses reconnectTry 1.
                reconnectTry++

                clean()

                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTING, NorvivexConnectionHost.REASON_NO_REASON)

                try {
                    connect(conf, context)

                    if (conf != currentConfig) {
                        state(StateReconnecting(context, currentConfig.copy()))
                    } else {
                        state(StateConnected(context, conf, isReconnect = true))
                    }
                } catch (e: Exception) {
                    Log.i(TAG, "StateReconnecting -> exception: " + e.message)
                    val errorReason = reasonFromException(e)
                    e.printStackTrace()
                    Log.i(TAG, "StateReconnecting exception ->" + e.message + " reason ->" + errorReason)

                    // A config change during the attempt skips the wait and starts a new
                    // StateReconnecting with a reset counter.
                    if (conf != currentConfig)
                        state(StateReconnecting(context, currentConfig.copy()))
                    else {
                        // Example: failures one and two retry at once, the third to fifth wait
                        // 1000 ms, the sixth to eighth 5000 ms, and the ninth and every later one
                        // 10000 ms.
                        val r = reconnectTimeout(reconnectTry)
                        val date = Date()
                        // The host receives the wall-clock time of the next try, now plus the
                        // delay.
                        date.time += r

                        connectionHost.setConnectionState(NorvivexConnectionHost.STATE_WAITING_RECONNECT, errorReason, date)
                        // Schedules re-entry into this same instance after r milliseconds, which
                        // runs onSet again with the counter kept.
                        state(this, r, TimeUnit.MILLISECONDS)
                    }
                }
            }

            event(EventChangeConfig::class) {
                Log.i(TAG, "StateReconnecting->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }

            event(EventOnReject::class) {
                Log.i(TAG, "StateReconnecting->EventOnReject")
                state(StateRejected(context, reasonFromReject(it.r)))
            }

            event(EventCheck::class) {
                Log.i(TAG, "StateReconnecting->EventCheck")
                executePendingNow()
                session?.check()
            }

            event(EventDisconnect::class) {
                Log.i(TAG, "StateReconnecting->EventDisconnect")
                state(StateDisconnected())
            }
        }
    }


    /**
     * Entered once the session and protocol exist; the host gets the live session and protocol,
     * then authentication is sent and the state waits for the server to synchronise or reject.
     */
    inner class StateConnected(context: Context, conf: ConnectionConfig, isReconnect: Boolean) : SessionState()//connection established
    {
        init {
            onSet {
                Log.i(TAG, "StateConnected")
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTED, NorvivexConnectionHost.REASON_NO_REASON, session, protocol)

                try {
                    sendAuthentication(conf, context, isReconnect)
                } catch (e: Exception) {
                    val errorReason = reasonFromException(e)
                    e.printStackTrace()
                    Log.i(TAG, "Exception -> " + e.message + " reason -> " + errorReason + " ")
                    // A send failure retries through StateReconnecting with the same config.
                    state(StateReconnecting(context, conf))
                }
            }

            event(EventOnSynchronise::class) {
                Log.i(TAG, "StateConnected->EventOnSynchronise")
                state(StateSynchronised(context))
            }

            event(EventOnReject::class) {
                Log.i(TAG, "StateConnected->EventOnReject")
                state(StateRejected(context, reasonFromReject(it.r)))
            }

            event(EventOnDisconnect::class) {
                it.e?.printStackTrace()
                Log.i(TAG, "StateConnected->EventOnDisconnect exception-> " + it.e + " reason -> " + reasonFromException(it.e))
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTION_LOST, reasonFromException(it.e))
                // A connection lost before synchronisation goes straight back to StateConnecting,
                // whereas the synchronised state goes through StateReconnecting.
                state(StateConnecting(context, currentConfig.copy()))
            }

            event(EventCheck::class) {
                Log.i(TAG, "StateConnected->EventCheck")
                session?.check()
            }

            event(EventChangeConfig::class) {
                Log.i(TAG, "StateConnected->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }

            event(EventReconnect::class) {
                Log.i(TAG, "StateConnected->EventReconnect")
                state(StateConnecting(context, currentConfig.copy()))
            }

            event(EventDisconnect::class) {
                Log.i(TAG, "StateConnected->EventDisconnect")
                state(StateDisconnected())
            }
        }
    }


    /**
     * Reached when the protocol reports synchronisation; from here on, later authentications carry
     * the reconnect flag.
     */
    inner class StateSynchronised(context: Context) : SessionState()//data synchronized with server
    {
        init {
            onSet {
                Log.i(TAG, "StateSynchronised")
                reConnect = true
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_SYNCHRONISED, NorvivexConnectionHost.REASON_NO_REASON)
            }

            event(EventOnReject::class) {
                Log.i(TAG, "StateSynchronised->EventOnReject")
                state(StateRejected(context, reasonFromReject(it.r)))
            }
            event(EventOnDisconnect::class) {
                it.e?.printStackTrace()
                Log.i(TAG, "StateSynchronised->EventOnDisconnect exception-> " + it.e + " reason -> " + reasonFromException(it.e))
                connectionHost.setConnectionState(NorvivexConnectionHost.STATE_CONNECTION_LOST, reasonFromException(it.e))
                // A new StateReconnecting starts with a fresh counter, so the first retries after
                // a loss are immediate.
                state(StateReconnecting(context, currentConfig.copy()))
            }
            event(EventChangeConfig::class) {
                Log.i(TAG, "StateSynchronised->EventChangeConfig")
                currentConfig.update(it.connectionConfig)
            }

            event(EventCheck::class) {
                Log.i(TAG, "StateSynchronised->EventCheck")
                session?.check()
            }

            event(EventReconnect::class) {
                Log.i(TAG, "StateSynchronised->EventReconnect")
                state(StateReconnecting(context, currentConfig.copy()))
            }

            event(EventDisconnect::class) {
                Log.i(TAG, "StateSynchronised->EventDisconnect")
                state(StateDisconnected())
            }
        }
    }

    /**
     * Bridges protocol callbacks into events, so replies from the server are handled by whichever
     * state is current.
     */
    inner class ReconnectLoopProtocolCallback : ProtocolCallback {
        override fun onSynchronise() {
            fire(EventOnSynchronise())
        }

        override fun onReject(r: Reject.RejectType?) {
            fire(EventOnReject(r))
        }
    }

}
