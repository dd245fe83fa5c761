/*
 * Maps connection State and Reason values to Android string resource ids for display, with both a
 * full and a short message for each reason. The methods are plain lookups that keep no state. Any
 * value without its own case falls to a default id instead of failing.
 */
package com.norvivex.flex.service.managers.connection;

import com.norvivex.flex.R;

public class ConnectionUtils {

    /**
     * Logout has no case and gets the unexpected-state string. A null State throws
     * NullPointerException, as switching on a null enum does.
     */
    public static int getStateResId(final IConnectionState.State stateValue) {
        switch (stateValue) {
            case Dissconnected:
                return R.string.connect_state_disconnected;
            case Connecting:
                return R.string.connect_state_connecting;
            case Connected:
                return R.string.connect_state_connected;
            case Synchronised:
                return R.string.connect_state_synchronised;
            case ConnectionLost:
                return R.string.connect_state_connection_lost;
            case WaitingReconnect:
                return R.string.connect_state_waiting_reconnect;
            default:
                return R.string.connect_state_unexpected;
        }
    }

    /**
     * NoReason has no case, so the default empty-error id comes back when there is no failure. A
     * null Reason throws NullPointerException.
     */
    public static int getReasonResId(final IConnectionState.Reason reason) {
        switch (reason) {
            case UnexpectedErrorInConnection:
                return R.string.connect_error_unexpected_in_connection;
            case NoInternetConnection:
                return R.string.connect_error_no_internet_connection;
            case NoWiFiConnection:
                return R.string.connect_error_no_wifi;
            case ServerNotReachable:
                return R.string.connect_error_server_not_reachable;
            case SecurityError:
                return R.string.connect_error_security_error;
            case ConnectionLost:
                return R.string.connect_error_connection_lost;
            case UnexpectedErrorDuringConnection:
                return R.string.connect_error_unexpected_error_during_connection;
            case ServerRejectWrongVersion:
                return R.string.connect_error_wrong_version;
            case ServerRejectWrongUsernameOrPassword:
                return R.string.connect_error_wrong_username_or_password;
            case ServerRejectServerFull:
                return R.string.connect_error_server_full;
            case ServerRejectUsernameInUse:
                return R.string.connect_error_username_in_use;
            case ServerRejectUserBan:
                return R.string.connect_error_server_user_ban;
            case ServerRejectExpiredPassword:
                return R.string.connect_error_server_user_expired_password;
            case UnexpectedRejectFromServer:
                return R.string.connect_error_unexpected_reject_from_server;
            case EncryptionMismatch:
                return R.string.connect_error_encryption_mismatch;
            case ServerVersionMismatch:
                return R.string.connect_error_server_version_mismatch;
            // UserNameEmpty and DirectGroupWrong have messages only here, not in the short
            // variant.
            case UserNameEmpty:
                return R.string.connect_error_username_empty;
            case DirectGroupWrong:
                return R.string.connect_error_wrong_direct_group;
            default:
                return R.string.connect_error_empty;
        }
    }

    /**
     * Uses the same cases with shorter strings, except that ServerRejectUserBan and
     * ServerRejectExpiredPassword return the same ids as getReasonResId.
     */
    public static int getReasonShortResId(IConnectionState.Reason reason) {
        switch (reason) {
            case UnexpectedErrorInConnection:
                return R.string.connect_error_short_unexpected_in_connection;
            case NoInternetConnection:
                return R.string.connect_error_short_no_internet_connection;
            case NoWiFiConnection:
                return R.string.connect_error_short_no_wifi;
            case ServerNotReachable:
                return R.string.connect_error_short_server_not_reachable;
            case SecurityError:
                return R.string.connect_error_short_security_error;
            case ConnectionLost:
                return R.string.connect_error_short_connection_lost;
            case UnexpectedErrorDuringConnection:
                return R.string.connect_error_short_unexpected_error_during_connection;
            case ServerRejectWrongVersion:
                return R.string.connect_error_short_wrong_version;
            case ServerRejectWrongUsernameOrPassword:
                return R.string.connect_error_short_wrong_username_or_password;
            case ServerRejectServerFull:
                return R.string.connect_error_short_server_full;
            case ServerRejectUsernameInUse:
                return R.string.connect_error_short_username_in_use;
            case ServerRejectUserBan:
                return R.string.connect_error_server_user_ban;
            case ServerRejectExpiredPassword:
                return R.string.connect_error_server_user_expired_password;
            case UnexpectedRejectFromServer:
                return R.string.connect_error_short_unexpected_reject_from_server;
            case EncryptionMismatch:
                return R.string.connect_error_short_encryption_mismatch;
            case ServerVersionMismatch:
                return R.string.connect_error_short_server_version_mismatch;
            // NoReason, UserNameEmpty and DirectGroupWrong all land here.
            default:
                return R.string.connect_error_empty;
        }
    }
}
