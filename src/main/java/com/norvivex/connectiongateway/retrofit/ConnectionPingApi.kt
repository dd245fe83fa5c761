/*
 * Declares a single ping request that sends the token as Authorization and reports only the HTTP
 * response, with no body.
 */
package com.norvivex.connectiongateway.retrofit

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface ConnectionPingApi {

    @GET("/actions/connection/ping")
    @Headers(AuthorizationApi.HEADER)
    fun ping(@Header("Authorization") token: String): Observable<Response<Void>>

}
