package com.norvivex.flex.loneworker.mvp.model.managers.base;

import com.norvivex.connectiongateway.retrofit.beans.EmergencyEventType;
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;

import io.reactivex.Observable;

public interface LwpEventManager {

    /**
     * Start processing events.
     */
    void start();

    /**
     * Stop processing events.
     */
    void stop();

    /**
     * Observable contains happened LWP events.
     */
    Observable<EmergencyEventType> getEventObservable();

    /**
     * Start/continue processing all LWP events.
     */
    void init(LwpUserProperties userProperties);

    /**
     * Stop processing all LWP events by provided {@code type}.
     */
    void pause(int type);

    /**
     * Continue processing all LWP events by provided {@code type}.
     */
    void resume(int type);
}
