/*
 * A read-only view of one connection snapshot: lifecycle state, last failure reason, reconnect
 * time, endpoint, transport flags and ping figures.
 */
package com.norvivex.flex.service.managers.connection;

import java.net.InetAddress;
import java.util.Date;

public interface IConnectionState {

    State getState();

    Reason getReason();

    Date getReconnect();

    InetAddress getHost();

    String getHostName();

    int getPort();

    int getUdpLocalPort();

    boolean isTcp();

    boolean isFallbackTcp();

    int getPing();

    int getFallbackPing();

    /**
     * Ordinals 0 to 5 are compared directly with raw state codes in ConnectionManagerImpl, so
     * reordering them breaks that mapping; Logout arrives as code -1.
     */
    enum State {
        Dissconnected,
        Connecting,
        Connected,
        Synchronised,
        ConnectionLost,
        WaitingReconnect,
        Logout
    }

    /**
     * UserNameEmpty and DirectGroupWrong are never produced by ConnectionManagerImpl's raw reason
     * mapping.
     */
    enum Reason {
        NoReason,
        UnexpectedErrorInConnection,
        NoInternetConnection,
        NoWiFiConnection,
        ServerNotReachable,
        SecurityError,
        ConnectionLost,
        UnexpectedErrorDuringConnection,
        ServerRejectWrongVersion,
        ServerRejectWrongUsernameOrPassword,
        ServerRejectServerFull,
        ServerRejectUsernameInUse,
        ServerRejectUserBan,
        ServerRejectExpiredPassword,
        UnexpectedRejectFromServer,
        EncryptionMismatch,
        ServerVersionMismatch,
        UserNameEmpty,
        DirectGroupWrong
    }
}
