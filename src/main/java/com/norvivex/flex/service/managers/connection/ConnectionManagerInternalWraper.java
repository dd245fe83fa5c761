/*
 * Forwards connection calls to a delegate chosen by setLocal: a LocalConnectionManagerImpl when
 * local is true, otherwise a ConnectionManagerImpl. setLocal has to run before the forwarding
 * methods, since the delegate starts out null. Two calls add behaviour of their own. A state
 * report of Dissconnected that follows Logout is rewritten as Logout. disconnect first clears the
 * channel manager's saved last talker.
 */
package com.norvivex.flex.service.managers.connection;

import android.content.Context;
import android.util.Log;

import com.google.protobuf.MessageLite;
import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.ServiceManagers;
import com.norvivex.flex.service.NorvivexConnectionHost;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.managers.chanel.ChannelManager;

import io.reactivex.Observable;

import org.jetbrains.annotations.Nullable;

public class ConnectionManagerInternalWraper implements ConnectionManagerInternal {

    /**
     * Mode of the current delegate; it starts out false.
     */
    public boolean local;
    /**
     * Null until setLocal first runs; the forwarding methods need it to be set.
     */
    public ConnectionManagerInternal sConnectionManager;
    public IConnectionObserver observer;

    public ConnectionManagerInternalWraper(IConnectionObserver observer) {
        this.observer = observer;
    }

    public void setLocal(boolean local) {

        // A delegate is built on the first call or when the mode flips. The old one is dropped
        // without stop(), and the new one is not started here, so start(Context) has to follow.
        // For example, setLocal(false) on a fresh wrapper still creates a ConnectionManagerImpl.
        if (this.local != local || sConnectionManager == null) {
            this.local = local;
            if (this.local) {
                sConnectionManager = new LocalConnectionManagerImpl(observer);
            } else {
                sConnectionManager = new ConnectionManagerImpl(observer);
            }
        }
    }

    @Override
    public void start(Context ctx) {
        sConnectionManager.start(ctx);
    }

    @Override
    public void stop() {
        sConnectionManager.stop();
    }

    @Override
    public void onConnectionStateChanged(int state, int reason, Object[] o) {
        // a disconnect after logout is reported as logout
        if (sConnectionManager.getConnectionState().getState() == IConnectionState.State.Logout
                && state == IConnectionState.State.Dissconnected.ordinal()) {
            // For example, Dissconnected (code 0) arriving while the delegate is in Logout is
            // forwarded as STATE_LOGOUT with REASON_NO_REASON, so the state stays Logout.
            state = NorvivexConnectionHost.STATE_LOGOUT;
            reason = NorvivexConnectionHost.REASON_NO_REASON;
        }

        // Logs the array reference, not its contents.
        Log.d("ReconnectLoop", "onConnectionStateChanged() called with: state = [" + state + "], reason = [" + reason + "], o = [" + o + "]");
        sConnectionManager.onConnectionStateChanged(state, reason, o);
    }

    @Override
    public void registerNotification(int id) {

    }

    @Override
    public Observable<IConnectionState> getConnectionStateObservable() {
        return sConnectionManager.getConnectionStateObservable();
    }

    @Override
    public void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder msgbuilder) {
        sConnectionManager.sendTcpMessage(type, msgbuilder);
    }

    @Override
    public void sendUdpMessage(byte[] udpData, int size) {
        sConnectionManager.sendUdpMessage(udpData, size);
    }

    @Override
    public void reconnect(ConnectionConfig config) {
        sConnectionManager.reconnect(config);

    }

    @Override
    public void reconnectRest(ConnectionConfig config) {
        sConnectionManager.reconnectRest(config);
    }

    @Override
    public void stopMachine() {
        sConnectionManager.stopMachine();
    }

    @Override
    public void disconnect() {
        // clear the saved last talking user before disconnecting
        ChannelManager manager = ServiceManagers.get(ChannelManager.class);
        // With no ChannelManager registered, the save is skipped and the delegate still
        // disconnects.
        if (manager != null) {
            manager.saveLastTalkerUser("");
        }
        sConnectionManager.disconnect();
    }

    @Override
    public void connect(ConnectionConfig config) {
        sConnectionManager.connect(config);
    }

    @Override
    public IConnectionState getConnectionState() {
        return sConnectionManager.getConnectionState();
    }

    @Nullable
    @Override
    public Observable<RestServiceConnection> getRestServiceConnection() {
        return sConnectionManager.getRestServiceConnection();
    }

    @Override
    public IMediaConnection getMediaConnection() {
        return sConnectionManager.getMediaConnection();
    }

    @Override
    public ConnectionConfig getConnectionConfig() {
        return sConnectionManager.getConnectionConfig();
    }

    public BaseRestUser getRestConfig() {
        return null;
    }


}
