/*
 * Declares the SSE pong GET, which sends only the Authorization header and yields the bare
 * Response for its status.
 */
package com.norvivex.connectiongateway.retrofit

import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface SsePongApi {

    @Headers("Accept:application/json;version:1.0")
    @GET("actions/events/sse/pong")
    fun pong(@Header("Authorization") token: String):Observable<Response<Void>>

}
