/*
 * Receives a copy of the connection state from the manager each time it changes.
 */
package com.norvivex.flex.service.managers.connection;

import com.norvivex.flex.service.managers.IServiceManagerObserver;

public interface IConnectionObserver extends IServiceManagerObserver {

    // Called on the main thread.

    void onConnectionStateChanged(IConnectionState state);
}
