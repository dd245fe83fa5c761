/*
 * Contract for one server connection: start, restart or tear down the session and its REST side,
 * send TCP protocol messages built from protobuf builders or raw UDP data, and read the state
 * either as a copy or as an observable stream.
 */
package com.norvivex.flex.service.managers.connection;

import com.google.protobuf.MessageLite;
import com.norvivex.flex.service.IMediaConnection;
import com.norvivex.flex.service.NorvivexProtocol;
import com.norvivex.flex.service.connection.ConnectionConfig;
import com.norvivex.flex.service.managers.IServiceManager;

import io.reactivex.Observable;

import org.jetbrains.annotations.Nullable;

public interface ConnectionManager extends IServiceManager {

    void connect(ConnectionConfig config);

    void disconnect(); // stop service and other actions.

    void registerNotification(int id); // connection manager will delete all notifications after disconnect.

    void stopMachine();

    void reconnect(ConnectionConfig config);

    void reconnectRest(ConnectionConfig config);

    void sendTcpMessage(NorvivexProtocol.MessageType type, MessageLite.Builder builder);

    void sendUdpMessage(byte[] udpData, int size);

    IConnectionState getConnectionState();

    Observable<IConnectionState> getConnectionStateObservable();

    /**
     * The result may be null, so callers have to check it before subscribing.
     */
    @Nullable
    Observable<RestServiceConnection> getRestServiceConnection();

    @Nullable
    IMediaConnection getMediaConnection();

    /**
     * Gives back the config last passed in, which can be null before any connect.
     */
    ConnectionConfig getConnectionConfig();

}
