/*
 * Manages a local multicast connection and publishes its state. start stores the context, creates
 * a main-thread handler, registers a receiver for Wi-Fi and connectivity broadcasts and a
 * preference listener, and samples Wi-Fi. start must run before connect or stop. connect checks
 * its preconditions, reporting a failure state for each, and only then builds and starts a
 * MulticastConnection. State codes from this class and from ServiceManagers go through
 * onConnectionStateChanged into one ConnectionStateImpl guarded by its own monitor. Changed copies
 * go to the observer on the main thread and to a BehaviorSubject.
 */
package com.norvivex.flex.service.managers.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.protobuf.MessageLite;
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser;
import com.norvivex.flex.Globals;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexConnectionHost;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.connection.MulticastConnection;
import com.norvivex.flex.service.managers.IServiceManager;
import com.norvivex.flex.service.tmanager.ConnectionStateImpl;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LocalConnectionManagerImpl implements IServiceManager,
        ConnectionManagerInternal, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String LOG = LocalConnectionManagerImpl.class.getSimpleName();

    /**
     * The single mutable state record. Every read and write of it synchronizes on this object, and
     * only copies of it leave this class.
     */
    public final ConnectionStateImpl state = new ConnectionStateImpl();
    @NotNull
    public BehaviorSubject<IConnectionState> stateSubject = BehaviorSubject.createDefault(state.copy());
    public MulticastConnection mMulticastConnection;
    public Handler mHandler;
    public Context ctx;
    public IConnectionObserver mObserver;
    public SharedPreferences preferences;
    public WifiConnectionReceiver connectionReceiver = new WifiConnectionReceiver();
    /**
     * Last known Wi-Fi connectivity. start sets it and the receiver updates it, and connect
     * refuses to run while it is false.
     */
    public boolean wifi;

    public LocalConnectionManagerImpl(IConnectionObserver observer) {
        mObserver = observer;
    }

    @Override
    final public void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder message) {
        // The field is read once into a local so that a disconnect() that nulls it between the
        // check and the call cannot cause a NullPointerException.
        MulticastConnection multicastConnection = mMulticastConnection;
        if (multicastConnection != null)
            multicastConnection.sendProtoMessage(type, message);
    }

    @Override
    public void sendUdpMessage(byte[] data, int offset) {
        MulticastConnection multicastConnection = mMulticastConnection;
        if(multicastConnection != null) {
            multicastConnection.sendAudioMessage(data, offset);
        }
    }

    @Override
    public void reconnect(ConnectionConfig connectionConfig) {
        // Restarts only a connection that already exists, and ignores the passed config. With no
        // current connection this does nothing.
        if (mMulticastConnection != null) {
            mMulticastConnection.disconnect();
            mMulticastConnection.start();
        }
    }

    @Override
    public void disconnect() {
        if (mMulticastConnection != null) {
            mMulticastConnection.disconnect();
            mMulticastConnection = null;
        }
    }

    @Override
    public void connect(ConnectionConfig cfg) {
        // Unless Globals.INSTANCE.getUseenc() is true, connect returns without reporting any
        // state.
        if (!Globals.INSTANCE.getUseenc()) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(ctx).getString("username", "");
        // All whitespace is stripped before the check, so a user of "  " counts as empty just like
        // "".
        if (cfg.getUser().replaceAll("\\s+","").equals("")) {
            // Each failure reports CONNECTION_LOST and then DISCONNECTED. onConnectionStateChanged
            // maps a reason only for CONNECTION_LOST, so the reason set by the first call stays in
            // place after the second.
            onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_USERNAME_EMPTY);
            onConnectionStateChanged(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_USERNAME_EMPTY);
            return;
        }


            try {
                // A non-numeric value and a number outside 1024..65534 both end in the catch
                // block, the range case through a deliberately thrown NumberFormatException. For
                // example "80" fails and "65000" passes.
                int directGroup = Integer.parseInt(cfg.getDirectGroup());
                if (directGroup < 1024 | directGroup > 65534) throw new NumberFormatException();
                Log.e(LOG, "connect: direct group: " + directGroup);
            } catch (NumberFormatException nfe) {
                Log.e(LOG, "connect: Exception" + nfe);
                onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_DIRECT_GROUP_WRONG);
                onConnectionStateChanged(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_DIRECT_GROUP_WRONG);
                return;
            }

        if (!wifi) {
            onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_NO_WIFI);
            onConnectionStateChanged(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_NO_WIFI);
            return;
        }
        try {
            // Callbacks from the new connection go to ServiceManagers.onConnectionStateChanged,
            // not straight to this instance.
            mMulticastConnection = new MulticastConnection(ctx, cfg, "", new NorvivexConnectionHost() {
                @Override
                public void setConnectionState(int stateCode, int reasonCode, Object... params) {
                    ServiceManagers.onConnectionStateChanged(stateCode,reasonCode,params);
                }
            });
        } catch (IOException e) {
            // If the constructor throws, the manager reports the failure and leaves
            // mMulticastConnection unchanged.
            onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_NO_WIFI);
            onConnectionStateChanged(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_NO_CONNECTION);
            return;
        }
        // Connecting is published before start() so that observers see it before any state the
        // connection reports on its own.
        onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTING, NorvivexConnectionHost.REASON_NO_REASON);
        mMulticastConnection.start();
    }

    @Override
    public void start(Context ctx) {
        this.ctx = ctx;
        // Observer callbacks are posted through this handler, so they always run on the main
        // thread.
        mHandler = new Handler(ctx.getMainLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        ctx.registerReceiver(connectionReceiver, filter);
        // Sampled here so that connect has a value to check before any broadcast arrives.
        wifi = isWifiConnected();
        Log.w(LOG, "CONNECTION wifi connected: " + wifi);
        preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Check if there is any connectivity to a Wifi network
     *
     */
    private boolean isWifiConnected() {
        ConnectivityManager connManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Returns false when the device reports no Wi-Fi network info or when background data is
        // disabled.
        if ((mWifi != null) && (connManager.getBackgroundDataSetting()))
            return mWifi.isConnected();
        else
            return false;
    }

    @Override
    public void stop() {
        // Relies on start having run, since it unregisters what start registered and uses ctx and
        // preferences. Afterwards ctx is null, so start must run again before connect.
        ctx.unregisterReceiver(connectionReceiver);
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        if (mMulticastConnection != null) {
            mMulticastConnection.disconnect();
            mMulticastConnection = null;
        }
        preferences = null;
        ctx = null;
    }

    /**
     * Maps the numeric connection state and error codes to IConnectionState values
     * and publishes a snapshot when anything changed.
     */
    @Override
    public void onConnectionStateChanged(int innerConnectionState, int errorReason, Object... args) {
        IConnectionState snapshot = null;
        boolean stateUpdated = false;
        IConnectionState.State newState;
        // An unknown state code leaves newState null, and the stored state then stays as it is.
        switch (innerConnectionState) {
            case NorvivexConnectionHost.STATE_DISCONNECTED:
                newState = IConnectionState.State.Dissconnected;
                break;
            case NorvivexConnectionHost.STATE_CONNECTING:
                newState = IConnectionState.State.Connecting;
                break;
            case NorvivexConnectionHost.STATE_CONNECTED:
                newState = IConnectionState.State.Connected;
                break;
            case NorvivexConnectionHost.STATE_SYNCHRONISED:
                newState = IConnectionState.State.Synchronised;
                break;
            case NorvivexConnectionHost.STATE_CONNECTION_LOST:
                newState = IConnectionState.State.ConnectionLost;
                break;
            case NorvivexConnectionHost.STATE_WAITING_RECONNECT:
                newState = IConnectionState.State.WaitingReconnect;
                break;
            default:
                newState = null;
                break;
        }

        IConnectionState.Reason newReason;

        // A reason is mapped only for SYNCHRONISED, which always gets NoReason, and for
        // CONNECTION_LOST. For every other state code the stored reason is left untouched.
        switch (innerConnectionState) {
            case NorvivexConnectionHost.STATE_SYNCHRONISED:
                newReason = IConnectionState.Reason.NoReason;
                break;
            case NorvivexConnectionHost.STATE_CONNECTION_LOST:
                switch (errorReason) {
                    case NorvivexConnectionHost.REASON_NO_REASON:
                        newReason = IConnectionState.Reason.NoReason;
                        break;
                    case NorvivexConnectionHost.REASON_UNEXPECTED_ERROR_IN_CONNECTION:
                        newReason = IConnectionState.Reason.UnexpectedErrorInConnection;
                        break;
                    case NorvivexConnectionHost.REASON_NO_CONNECTION:
                        newReason = IConnectionState.Reason.NoInternetConnection;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_NOT_REACHABLE:
                        newReason = IConnectionState.Reason.ServerNotReachable;
                        break;
                    case NorvivexConnectionHost.REASON_SECURITY_ERROR:
                        newReason = IConnectionState.Reason.SecurityError;
                        break;
                    case NorvivexConnectionHost.REASON_CONNECTION_LOST:
                        newReason = IConnectionState.Reason.ConnectionLost;
                        break;
                    case NorvivexConnectionHost.REASON_UNEXPECTED_ERROR_DURING_CONNECTION:
                        newReason = IConnectionState.Reason.UnexpectedErrorDuringConnection;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_VERSION:
                        newReason = IConnectionState.Reason.ServerRejectWrongVersion;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_WRONG_USERNAME_OR_PASSWORD:
                        newReason = IConnectionState.Reason.ServerRejectWrongUsernameOrPassword;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_SERVER_FULL:
                        newReason = IConnectionState.Reason.ServerRejectServerFull;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_USERNAME_IN_USE:
                        newReason = IConnectionState.Reason.ServerRejectUsernameInUse;
                        break;
                    case NorvivexConnectionHost.REASON_UNEXPECTED_REJECT_FROM_SERVER:
                        newReason = IConnectionState.Reason.UnexpectedRejectFromServer;
                        break;
                    case NorvivexConnectionHost.REASON_ENCRYPTION_MISMATCH:
                        newReason = IConnectionState.Reason.EncryptionMismatch;
                        break;
                    case NorvivexConnectionHost.REASON_VERSION_MISMATCH:
                        newReason = IConnectionState.Reason.ServerVersionMismatch;
                        break;
                    case NorvivexConnectionHost.REASON_NO_WIFI:
                        newReason = IConnectionState.Reason.NoWiFiConnection;
                        break;
                    case NorvivexConnectionHost.REASON_USERNAME_EMPTY:
                        newReason = IConnectionState.Reason.UserNameEmpty;
                        break;
                    case NorvivexConnectionHost.REASON_DIRECT_GROUP_WRONG:
                        newReason = IConnectionState.Reason.DirectGroupWrong;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_USER_BAN:
                        newReason = IConnectionState.Reason.ServerRejectUserBan;
                        break;
                    case NorvivexConnectionHost.REASON_SERVER_REJECT_EXPIRED_PASSWORD:
                        newReason = IConnectionState.Reason.ServerRejectExpiredPassword;
                        break;
                    default:
                        newReason = null;
                        break;
                }

                // Only the first Date among the arguments is used, as the reconnect time. Whether
                // setReconnect reports a change is ORed into stateUpdated.
                for (Object arg : args) {
                    if (arg instanceof Date) {
                        synchronized (state) {
                            stateUpdated |= state.setReconnect((Date) arg);
                        }
                        break;
                    }
                }
                break;
            default:
                newReason = null;
                break;
        }

        if (innerConnectionState == 3) {
            newReason = IConnectionState.Reason.NoReason;
        }

        if (innerConnectionState == 2) {
            synchronized (state) {
                if (mMulticastConnection != null) {
                    // The port is recorded only while a multicast connection exists. The host name
                    // is always set to "WiFi Direct".
                    stateUpdated |= state.setPort(mMulticastConnection.getPort());
                }
                stateUpdated |= state.setHostName("WiFi Direct");
            }
            for (Object arg : args) {
            }
        }

        // The boolean results of setState and setReason serve as change flags. If nothing changed,
        // no snapshot is taken and nothing is published.
        synchronized (state) {
            if (newState != null && state.setState(newState)) {
                stateUpdated = true;
            }

            if (newReason != null && state.setReason(newReason)) {
                stateUpdated = true;
            }

            if (stateUpdated) {
                // The copy is taken inside the lock so that it matches the state, reason, port and
                // reconnect values set in this call.
                snapshot = state.copy();
            }
        }

        // Delivery requires a snapshot and an observer. The observer gets the snapshot on the main
        // thread via mHandler, and stateSubject gets it on the calling thread.
        if (snapshot != null && mObserver != null) {
            final IConnectionState current = snapshot;
            mHandler.post(() -> mObserver.onConnectionStateChanged(current));
            stateSubject.onNext(snapshot);
        }
    }

    @Override
    public IConnectionState getConnectionState() {
        // Returns a copy taken under the lock, so callers cannot change the shared state.
        synchronized (state) {
            return state.copy();
        }
    }

    @Override
    public Observable<IConnectionState> getConnectionStateObservable() {
        return stateSubject;
    }

    @Override
    public void reconnectRest(ConnectionConfig connectionConfig) {

    }

    @Override
    public void stopMachine() {

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Only the keys server, group, userphrase and username are handled. Any other key is
        // ignored.
        if (key.equals("server") || key.equals("group") || key.equals("userphrase") || key.equals("username")) {
            int port = 65000;
            try {
                // If "group" is not numeric, port keeps the default 65000.
                port = Integer.parseInt(sharedPreferences.getString("group", "65000"));
            } catch (NumberFormatException nfe) {
            }
            new ConnectionConfig(
                    sharedPreferences.getString("server", ""),
                    port,
                    sharedPreferences.getString("username", ""),
                    sharedPreferences.getString("userphrase", ""),
                    sharedPreferences.getString("group", "65000"),
                    ""
            );
        }
    }

    @Override
    public void registerNotification(int registrations) {
        Log.e("FAKE", "registerNotification: ");
    }

    public BaseRestUser getRestConfig() {
        Log.e("FAKE", "getRestConfig: ");
        return null;
    }

    @Nullable
    @Override
    public Observable<RestServiceConnection> getRestServiceConnection() {
        // An empty Observable completes at once without emitting, so subscribers never receive a
        // connection.
        return Observable.empty();
    }

    @Override
    public ConnectionConfig getConnectionConfig() {
        return null;
    }

    @Override
    public IMediaConnection getMediaConnection() {
        return null;
    }

    /**
     * The constructor is private, so only this manager creates the receiver, through the
     * connectionReceiver field.
     */
    public class WifiConnectionReceiver extends BroadcastReceiver {
        private WifiConnectionReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any registered broadcast recomputes Wi-Fi state. If Wi-Fi is gone, the manager
            // reports ConnectionLost with NoWiFiConnection, tears down the connection, then
            // reports Dissconnected. When Wi-Fi returns it only updates the flag and does not
            // reconnect.
            wifi = isWifiConnected();
            if(!wifi) {
                onConnectionStateChanged(NorvivexConnectionHost.STATE_CONNECTION_LOST, NorvivexConnectionHost.REASON_NO_WIFI);
                disconnect();
                onConnectionStateChanged(NorvivexConnectionHost.STATE_DISCONNECTED, NorvivexConnectionHost.REASON_NO_WIFI);
            }
            Log.w(LOG, "CONNECTION wifi connected2: " + wifi);
        }
    }
}
