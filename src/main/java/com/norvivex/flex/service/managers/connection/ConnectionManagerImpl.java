/*
 * Manages one server session. connect starts a reconnect loop and a REST service connection. The
 * loop reports progress back through onConnectionStateChanged, which maps raw integer codes onto
 * State and Reason values and updates a shared ConnectionStateImpl under its own lock. When
 * something changed, it publishes a copy both to the observer, posted to a main-looper handler,
 * and to a BehaviorSubject. A Connected report that carries a NorvivexConnection becomes the media
 * client and starts the send thread, while ConnectionLost and Dissconnected stop it.
 * start(Context) must run before connect can do anything, and stop() undoes it; network broadcasts
 * and preference edits feed back into the reconnect loop.
 */
package com.norvivex.flex.service.managers.connection;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.Globals;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexConnection;
import com.norvivex.flex.service.NorvivexConnectionHost;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.connection.IReconnectLoop;
import com.norvivex.flex.service.connection.ReconnectLoop;
import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.managers.dialog_manager.IFlexDialogManager;
import com.norvivex.flex.service.tmanager.ConnectionStateImpl;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConnectionManagerImpl implements IServiceManager, ConnectionManagerInternal,
        SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = ConnectionManagerImpl.class.getSimpleName();

    /**
     * Gets each changed state copy, posted to mHandler's looper rather than called on the
     * reporting thread.
     */
    @NotNull
    public final IConnectionObserver mObserver;
    @Nullable
    public Context ctx;
    @Nullable
    public Handler mHandler;
    /**
     * The one mutable state: every read and write in this class happens inside synchronized
     * (state), and only copies are handed out.
     */
    @NotNull
    public final ConnectionStateImpl state = new ConnectionStateImpl();
    /**
     * Seeded with a copy of the initial state, so a new subscriber gets a value at once and then
     * each published copy.
     */
    @NotNull
    public BehaviorSubject<IConnectionState> stateSubject = BehaviorSubject.createDefault(state.copy());
    /**
     * Started with the client from a Connected report; stopped on ConnectionLost, Dissconnected
     * and stop().
     */
    @NotNull
    public final SendThread mSendThread = new SendThread();
    /**
     * The loop reports through ServiceManagers.onConnectionStateChanged, not to this object
     * directly; stopMachine swaps in a fresh, unstarted loop.
     */
    @NotNull
    public IReconnectLoop mReconnectLoop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);
    /**
     * Ids to cancel on disconnect; because this is a set, an id registered twice is cancelled
     * once.
     */
    @NotNull
    public Set<Integer> notificationSet = new HashSet<>();
    @NotNull
    public final WifiConnectionReceiver connectionReceiver = new WifiConnectionReceiver();
    @Nullable
    public NorvivexConnection mClient;
    /**
     * Holds the current REST connection; disconnect and stop complete it and put an empty subject
     * in its place.
     */
    @NotNull
    public BehaviorSubject<RestServiceConnection> restServiceSubject = BehaviorSubject.create();
    /**
     * Last config given to connect, reconnect or reconnectRest; null until one of them runs.
     */
    public ConnectionConfig mConnectionConfig;
    @Nullable
    public SharedPreferences preferences;
    @Nullable
    public IFlexDialogManager dialogManager = null;

    public ConnectionManagerImpl(@NonNull IConnectionObserver observer) {
        mObserver = observer;
    }

    // send message to server.
    final public void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder msgbuilder) {
        mSendThread.sendTcpMessage(type, msgbuilder);
    }

    public void sendUdpMessage(byte[] udpData, int size) {
        // Dropped when no Connected report has carried a NorvivexConnection yet.
        if (mClient != null) {
            mClient.sendUdpMessage(udpData, size, false);
        }
    }

    public void reconnect(ConnectionConfig config) {
        // Unlike connect, there is no ctx or Globals check and no Connecting report, and ctx is
        // passed on as it is.
        mConnectionConfig = config;
        mReconnectLoop.reconnect();
        // The old REST connection is stopped before the new one is emitted, so subscribers move
        // straight to a fresh one.
        final RestServiceConnection previousRest = restServiceSubject.getValue();
        if (previousRest != null) {
            previousRest.stop();
        }
        restServiceSubject.onNext(new RestServiceConnection(ctx, config));
    }

    public void stopMachine() {
        Log.i("ReconnectLoop", "=>stopMachine");

        // The old loop is logged out, stopped and then dropped. The replacement is only started by
        // a later connect, and the stored state is left untouched.
        mReconnectLoop.logout();
        mReconnectLoop.stop();

        mReconnectLoop = new ReconnectLoop(ServiceManagers::onConnectionStateChanged);

        Log.i("ReconnectLoop", "<=stopMachine");
    }

    public void reconnectRest(ConnectionConfig config) {
        mConnectionConfig = config;
        // Only the REST side is restarted; the reconnect loop is not touched.
        if (restServiceSubject.hasValue()) {
            restServiceSubject.getValue().stop();
        }

        restServiceSubject.onNext(new RestServiceConnection(ctx, config));
    }

    public void disconnect() {
        // Subscribers see onComplete. Later getRestServiceConnection callers get a new subject
        // that stays empty until connect, reconnect or reconnectRest emits.
        final RestServiceConnection restServiceConnection = restServiceSubject.getValue();
        if (restServiceConnection != null) {
            restServiceConnection.stop();
        }
        restServiceSubject.onComplete();
        restServiceSubject = BehaviorSubject.create();

        NotificationManager notificationManager = null;
        try {
            if (ctx != null) {
                notificationManager =
                        (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            // Without a context or NotificationManager the ids are kept, and the loop is still
            // told to disconnect.
            if (notificationManager != null) {
                for (int id : notificationSet) {
                    notificationManager.cancel(id);
                }
                notificationSet.clear();
            }
            // This sits inside the same try as the cancel loop, so an exception there skips this
            // call; failures are only printed.
            mReconnectLoop.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void registerNotification(int id) {
        notificationSet.add(id);
    }

    public void connect(ConnectionConfig config) {
        // Saved before the guards, so getConnectionConfig returns it even when nothing starts.
        mConnectionConfig = config;
        // There is no context before start() or after stop(), so nothing is started.
        if (ctx == null) {
            return;
        }
        final Globals g = Globals.INSTANCE;
        // When Globals.getUseenc() is false, connect also returns without starting anything.
        if (!g.getUseenc()) {
            return;
        }
        // Reported through the same mapping the loop uses. State.Connecting has ordinal 1, which
        // matches the connecting code, so the state reads Connecting before the loop starts.
        onConnectionStateChanged(IConnectionState.State.Connecting.ordinal(),
                IConnectionState.Reason.NoReason.ordinal());
        mReconnectLoop.start(ctx, config);

        final RestServiceConnection previousRest = restServiceSubject.getValue();
        if (previousRest != null) {
            previousRest.stop();
        }
        restServiceSubject.onNext(new RestServiceConnection(ctx, config));
    }

    @Override
    public void start(Context ctx) {
        this.ctx = ctx;
        // A main-looper handler, so observer callbacks run on the main thread; until it exists, no
        // state is published.
        mHandler = new Handler(ctx.getMainLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Each Wi-Fi state or connectivity broadcast triggers a loop check.
        ctx.registerReceiver(connectionReceiver, intentFilter);
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.registerOnSharedPreferenceChangeListener(this);

        dialogManager = ServiceManagers.get(IFlexDialogManager.class);
    }

    @Override
    public void stop() {
        final RestServiceConnection restServiceConnection = restServiceSubject.getValue();
        if (restServiceConnection != null) {
            restServiceConnection.stop();
        }
        restServiceSubject.onComplete();
        restServiceSubject = BehaviorSubject.create();

        // Dropping the client makes sendUdpMessage do nothing and getMediaConnection return null
        // until the next Connected report that carries a connection.
        mClient = null;
        if (ctx != null) {
            // ctx is cleared at the end, so a second stop skips unregistering.
            ctx.unregisterReceiver(connectionReceiver);
        }
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }
        preferences = null;

        // The reconnect loop is not touched here; only stopMachine and disconnect act on it.
        mSendThread.stop();
        ctx = null;
    }

    /**
     * State codes 0 to 5 equal State ordinals and -1 is Logout; any other code leaves the state
     * unchanged. Optional extras: a Date sets the reconnect time, and a NorvivexConnection on
     * Connected sets host and ports.
     */
    public void onConnectionStateChanged(int state, int reason, Object... o) {
        // Stays null for a code with no case, so the stored state is kept.
        IConnectionState.State sstate = null;
        @Nullable IConnectionState.Reason rreason = null;

        switch (state) {
            case NorvivexConnectionHost.STATE_CONNECTING:
                sstate = IConnectionState.State.Connecting;
                break;
            case NorvivexConnectionHost.STATE_CONNECTED:
                sstate = IConnectionState.State.Connected;
                break;
            case NorvivexConnectionHost.STATE_SYNCHRONISED:
                sstate = IConnectionState.State.Synchronised;
                break;
            case NorvivexConnectionHost.STATE_CONNECTION_LOST:
                sstate = IConnectionState.State.ConnectionLost;
                break;
            case NorvivexConnectionHost.STATE_DISCONNECTED:
                sstate = IConnectionState.State.Dissconnected;
                break;
            case NorvivexConnectionHost.STATE_WAITING_RECONNECT:
                sstate = IConnectionState.State.WaitingReconnect;
                break;
            case NorvivexConnectionHost.STATE_LOGOUT:
                sstate = IConnectionState.State.Logout;
                break;
        }

        boolean changed = false;
        // Only the first Date counts, and its setter's result starts the changed flag.
        for (Object obj : o) {
            if (obj instanceof Date) {
                synchronized (this.state) {
                    changed = this.state.setReconnect((Date) obj);
                }
                break;
            }
        }

        // Raw codes are compared with State ordinals here: ConnectionLost is 4 and Dissconnected
        // is 0. Logout is code -1 but ordinal 6, so only the switch above catches it.
        if (state == IConnectionState.State.ConnectionLost.ordinal()
                || state == IConnectionState.State.Dissconnected.ordinal()) {
            // Reasons are mapped only for these two states; an unknown code leaves the previous
            // reason in place.
            switch (reason) {
                case NorvivexConnectionHost.REASON_NO_REASON:
                    rreason = IConnectionState.Reason.NoReason;
                    break;
                case NorvivexConnectionHost.REASON_UNEXPECTED_ERROR_IN_CONNECTION:
                    rreason = IConnectionState.Reason.UnexpectedErrorInConnection;
                    break;
                case NorvivexConnectionHost.REASON_NO_CONNECTION:
                    rreason = IConnectionState.Reason.NoInternetConnection;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_NOT_REACHABLE:
                    rreason = IConnectionState.Reason.ServerNotReachable;
                    break;
                case NorvivexConnectionHost.REASON_SECURITY_ERROR:
                    rreason = IConnectionState.Reason.SecurityError;
                    break;
                case NorvivexConnectionHost.REASON_CONNECTION_LOST:
                    rreason = IConnectionState.Reason.ConnectionLost;
                    break;
                case NorvivexConnectionHost.REASON_UNEXPECTED_ERROR_DURING_CONNECTION:
                    rreason = IConnectionState.Reason.UnexpectedErrorDuringConnection;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_VERSION:
                    rreason = IConnectionState.Reason.ServerRejectWrongVersion;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_USERNAME_OR_PASSWORD:
                    rreason = IConnectionState.Reason.ServerRejectWrongUsernameOrPassword;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_SERVER_FULL:
                    rreason = IConnectionState.Reason.ServerRejectServerFull;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_USERNAME_IN_USE:
                    rreason = IConnectionState.Reason.ServerRejectUsernameInUse;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_USER_BAN:
                    rreason = IConnectionState.Reason.ServerRejectUserBan;
                    break;
                case NorvivexConnectionHost.REASON_SERVER_REJECT_EXPIRED_PASSWORD:
                    rreason = IConnectionState.Reason.ServerRejectExpiredPassword;
                    break;
                case NorvivexConnectionHost.REASON_UNEXPECTED_REJECT_FROM_SERVER:
                    rreason = IConnectionState.Reason.UnexpectedRejectFromServer;
                    break;
                case NorvivexConnectionHost.REASON_ENCRYPTION_MISMATCH:
                    rreason = IConnectionState.Reason.EncryptionMismatch;
                    break;
                case NorvivexConnectionHost.REASON_VERSION_MISMATCH:
                    rreason = IConnectionState.Reason.ServerVersionMismatch;
                    break;
                case NorvivexConnectionHost.REASON_NO_WIFI:
                    rreason = IConnectionState.Reason.NoWiFiConnection;
                    break;
            }
            // Sending restarts only on the next Connected report that carries a NorvivexConnection.
            mSendThread.stop();
        }
        // Reaching Synchronised clears any earlier failure reason.
        if (state == IConnectionState.State.Synchronised.ordinal()) {
            rreason = IConnectionState.Reason.NoReason;
        }
        if (state == IConnectionState.State.Connected.ordinal()) {
            NorvivexConnection tas = null;
            for (Object obj : o) {
                if (obj instanceof NorvivexConnection) {
                    tas = (NorvivexConnection) obj;
                    break;
                }
            }
            // Connected without a NorvivexConnection changes only the state; mClient and the send
            // thread stay as they were.
            if (tas != null) {
                synchronized (this.state) {
                    // Because |= does not short-circuit, all three setters run, and any single
                    // change forces a publish.
                    changed |= this.state.setPort(tas.getConnectedPort());
                    changed |= this.state.setHost(tas.getConnectedHost());
                    changed |= this.state.setUdpLocalPort((tas.getConnectedUdpLocalPort()));
                }
                mClient = tas;
                mSendThread.start(tas);
            }
        }

        final IConnectionState s;
        synchronized (this.state) {
            // && skips the setter when nothing was mapped. For example, Connecting reported while
            // already Connecting, with no Date, leaves changed false, and nothing is published.
            changed |= sstate != null && this.state.setState(sstate);
            changed |= rreason != null && this.state.setReason(rreason);
            // Copied under the lock so observers get a consistent snapshot; null means no change.
            s = changed ? this.state.copy() : null;
        }

        // The subject emits at once on the reporting thread, while the observer call waits for the
        // main looper, so subject subscribers can see a state first.
        if (s != null && mHandler != null) {
            mHandler.post(() -> mObserver.onConnectionStateChanged(s));
            stateSubject.onNext(s);
        }

    }

    public IConnectionState getConnectionState() {
        synchronized (state) {
            // Returns a copy, so callers cannot change the shared state.
            return this.state.copy();
        }
    }

    public Observable<IConnectionState> getConnectionStateObservable() {
        // Returns the subject itself; each new subscriber first receives the latest published
        // copy.
        return stateSubject;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only these four keys rebuild the config. A change to group alone is ignored, though its
        // value is read whenever the config is rebuilt.
        if ("server".equals(key) || "port".equals(key) || "userphrase".equals(key)
                || "username".equals(key)) {
            int port = Integer.parseInt("65000");
            try {
                // For example, a stored port of "abc" throws, the exception is ignored, and the
                // port stays 65000.
                port = Integer.parseInt(sharedPreferences.getString("port", "65000"));
            } catch (NumberFormatException ignored) {
            }
            final ConnectionConfig config =
                    new ConnectionConfig(sharedPreferences.getString("server", ""), port,
                            sharedPreferences.getString("username", ""),
                            sharedPreferences.getString("userphrase", ""),
                            sharedPreferences.getString("group", "65000"), "");
            if (mReconnectLoop != null) {
                // The rebuilt config goes only to the loop; mConnectionConfig and the REST
                // connection keep the old one.
                mReconnectLoop.changeConfig(config);
            }
        }
    }

    public class WifiConnectionReceiver extends BroadcastReceiver {
        /**
         * The constructor is private, so only this manager creates the receiver.
         */
        private WifiConnectionReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent is not inspected; any matching broadcast asks the current loop to check
            // again.
            if (mReconnectLoop != null) {
                mReconnectLoop.check();
            }
        }
    }

    @Nullable
    public Observable<RestServiceConnection> getRestServiceConnection() {
        // After disconnect or stop, a subject returned earlier has completed, and a new one stands
        // in its place.
        return restServiceSubject;
    }

    @Nullable
    public IMediaConnection getMediaConnection() {
        // Null until a Connected report carries a NorvivexConnection; only stop() resets it.
        return mClient;
    }

    @Override
    public ConnectionConfig getConnectionConfig() {
        // Null until connect, reconnect or reconnectRest has run.
        return mConnectionConfig;
    }
}
