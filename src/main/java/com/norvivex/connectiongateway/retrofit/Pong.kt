/*
 * Describes an SSE connection handle with connect, disconnect, ping and pong, plus a filter update
 * that returns only the HTTP response.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.sse.SseEventsFilter
import io.reactivex.Observable
import retrofit2.Response

interface Pong {
    fun connect()
    fun disconnect()
    fun ping()
    fun pong()

    fun updateSseEvents(body: SseEventsFilter): Observable<Response<Void>>
}
