package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.ListConnectedUsers
import com.norvivex.connectiongateway.retrofit.beans.LwpDispatcher
import com.norvivex.connectiongateway.retrofit.beans.LwpUserProperties
import com.norvivex.flex.utils.errors.BaseBusinessThrowable

import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

interface IConnectionRepository {

    fun getConnectedUsers(): Observable<ListConnectedUsers>

    /**
     * Errors are emitted as ordinary items, so receiving one does not end the stream.
     */
    fun getErrors(): Observable<BaseBusinessThrowable>

    /**
     * A BehaviorSubject replays its latest value to each new subscriber, and anyone holding it can
     * also push values.
     */
    fun getDispatchers(): BehaviorSubject<LwpDispatcher>

    fun getUserProperties(): BehaviorSubject<LwpUserProperties>

}
