package com.norvivex.connectiongateway.retrofit;

import com.norvivex.connectiongateway.retrofit.beans.ListConnectedUsers;
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher;
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties;
import com.norvivex.flex.utils.errors.BaseBusinessThrowable;
import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

/**
 * A Java interface, so Kotlin callers may use both the getter and the property form.
 */
public interface IConnectionRepository {

    Observable<ListConnectedUsers> getConnectedUsers();

    /**
     * Errors are emitted as ordinary items, so receiving one does not end the stream.
     */
    Observable<BaseBusinessThrowable> getErrors();

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, and anyone holding it can
     * also push values.
     */
    BehaviorSubject<LwpDispatcher> getDispatchers();

    BehaviorSubject<LwpUserProperties> getUserProperties();

}
