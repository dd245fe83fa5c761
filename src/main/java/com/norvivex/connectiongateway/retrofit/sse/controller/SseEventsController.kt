/*
 * Sends the merged event filter to the server through Pong.updateSseEvents whenever the
 * FilterContainer reports a change. ISseEvents calls are delegated to that container, so callers
 * change the filter through the controller itself. start() subscribes to a one-second poll, and
 * stop() disposes that subscription.
 */
package com.norvivex.connectiongateway.retrofit.sse.controller

import android.util.Log
import com.norvivex.connectiongateway.retrofit.Pong
import com.norvivex.connectiongateway.retrofit.sse.SseEventsFilter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import retrofit2.Response
import java.util.concurrent.TimeUnit

class SseEventsController(val pong: Pong, val filter: FilterContainer = FilterContainer()) : ISseEvents by filter, ISseEventsController {

    private val TAG = "OkHttp"

    /**
     * A single request object is reused for every send; its eventTypes is replaced just before
     * each call.
     */
    val sseFilter = SseEventsFilter()

    @Volatile
    var disposable: Disposable? = null

    override fun start() {
        Log.d(TAG, "start() called")
        // Checks once a second and sends only when the filter changed or the last send failed.
        // Sended is set before each send and cleared again when the send fails.
        disposable = Observable
                .interval(1, TimeUnit.SECONDS)
                .filter { !filter.sended }
                .map {
                    filter.sended = true
                    sseFilter.eventTypes = filter.data
                }
                .switchMap {
                    // A failed request is turned into an empty stream so the interval keeps
                    // running, and clearing sended makes the next tick retry.
                    pong.updateSseEvents(sseFilter)
                            .doOnError { filter.sended = false }
                            .onErrorResumeNext(Observable.empty())
                }
                .subscribe({ response: Response<Void> ->
                    if (!response.isSuccessful) filter.sended = false
                }, {
                    filter.sended = false
                })
    }

    override fun stop() {
        Log.d(TAG, "stop() called")
        // Disposing ends the polling and any request still in flight. Nulling the field lets a
        // later start() store a fresh subscription.
        disposable?.dispose()
        disposable = null
    }
}
