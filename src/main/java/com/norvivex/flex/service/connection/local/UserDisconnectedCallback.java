/*
 * Receives the session of a peer whose registration timed out.
 */
package com.norvivex.flex.service.connection.local;

public interface UserDisconnectedCallback {
    void onUserDisconnected(int session);
}
