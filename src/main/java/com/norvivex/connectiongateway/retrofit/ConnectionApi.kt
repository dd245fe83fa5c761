/*
 * Declares the connect, disconnect and connected-users requests, each sending the caller's token
 * as the Authorization header.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.ListConnectedUsers

import io.reactivex.Observable

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface ConnectionApi {

    /**
     * The leading slash resolves the path against the host root, ignoring any path in the base
     * URL; Response<Void> keeps only status and headers.
     */
    @GET("/actions/connection/connect")
    @Headers(AuthorizationApi.HEADER)
    fun connect(@Header("Authorization") token: String): Observable<Response<Void>>

    @GET("/actions/connection/disconnect")
    @Headers(AuthorizationApi.HEADER)
    fun disconnect(@Header("Authorization") token: String): Observable<Response<Void>>

    @GET("/actions/connection/connected_users")
    @Headers(AuthorizationApi.HEADER)
    fun getConnectedUsers(@Header("Authorization") token: String): Observable<ListConnectedUsers>

}
