/*
 * Declares the single PUT that sends an SseEventsFilter body to the event filters endpoint; the
 * Void Response exposes only status and headers.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.sse.SseEventsFilter
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.PUT

interface SseApi {

    @Headers("Accept:application/json;version:1.0")
    @PUT("/actions/events/filters")
    fun updateSseEvents(@Header("Authorization") token: String, @Body body: SseEventsFilter): Observable<Response<Void>>

}
