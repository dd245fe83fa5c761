package com.norvivex.flex.service.managers.connection;

import android.content.Context;

public interface ConnectionManagerInternal extends ConnectionManager {

    void start(Context ctx);

    void stop();

    /**
     * Takes raw integer codes; the optional extras are a Date and a NorvivexConnection.
     */
    void onConnectionStateChanged(int state, int reason, Object[] o);
}
