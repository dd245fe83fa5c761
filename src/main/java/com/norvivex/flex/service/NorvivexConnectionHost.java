/*
 * Constants for the connection host: REASON_ codes say why a connection changed or failed, and
 * STATE_ codes give its state, both passed to the single setConnectionState callback.
 */
package com.norvivex.flex.service;

public interface NorvivexConnectionHost {

    int REASON_NO_REASON = 0;
    int REASON_UNEXPECTED_ERROR_IN_CONNECTION = 1;
    int REASON_NO_CONNECTION = 2;
    int REASON_SERVER_NOT_REACHABLE = 3;
    int REASON_SECURITY_ERROR = 4;
    int REASON_CONNECTION_LOST = 5;
    int REASON_UNEXPECTED_ERROR_DURING_CONNECTION = 6;
    int REASON_SERVER_REJECT_WRONG_VERSION = 7;
    int REASON_SERVER_REJECT_WRONG_USERNAME_OR_PASSWORD = 8;
    int REASON_SERVER_REJECT_SERVER_FULL = 9;
    int REASON_SERVER_REJECT_USERNAME_IN_USE = 10;
    int REASON_UNEXPECTED_REJECT_FROM_SERVER = 11;
    int REASON_ENCRYPTION_MISMATCH = 12;
    int REASON_VERSION_MISMATCH = 13;
    int REASON_NO_WIFI = 14;
    int REASON_USERNAME_EMPTY = 15;
    int REASON_DIRECT_GROUP_WRONG = 16;
    int REASON_SERVER_REJECT_WRONG_SERVER = 17;
    int REASON_SERVER_REJECT_USER_BAN = 18;
    int REASON_SERVER_REJECT_EXPIRED_PASSWORD = 19;

    /**
     * STATE_LOGOUT sits at -1, below STATE_DISCONNECTED; the other states run from 0 to 5 in
     * order.
     */
    int STATE_LOGOUT = -1;
    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;
    int STATE_SYNCHRONISED = 3;
    int STATE_CONNECTION_LOST = 4;
    int STATE_WAITING_RECONNECT = 5;

    /**
     * Takes one STATE_ value and one REASON_ value; data is varargs, so callers may pass nothing.
     */
    void setConnectionState(int connectionState, int reason, Object... data);

}
