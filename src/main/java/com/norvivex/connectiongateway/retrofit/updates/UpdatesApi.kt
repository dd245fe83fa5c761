/*
 * Declares the Retrofit calls that take an Authorization header value as their first argument.
 * These are the latest-version lookup and the streamed version download.
 */
package com.norvivex.connectiongateway.retrofit.updates

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Path
import retrofit2.http.Streaming

interface UpdatesApi {

    /**
     * The Accept header asks for JSON and carries the version tag in the same value.
     */
    @Headers("Accept:application/json;version:1.0")
    @GET("/api/updates/{app}/{branch}")
    fun getLastVersion(@Header("Authorization") token: String,
                       @Path("app") app: String,
                       @Path("branch") branch: String): Observable<VersionResponse>

    @Headers("Accept:application/json;version:1.0")
    @GET("/actions/updates/{app}/{branch}/{version}")
    @Streaming
    fun downloadVersion(@Header("Authorization") token: String,
                        @Path("app") app: String,
                        @Path("branch") branch: String,
                        @Path("version") version: String): Observable<Response<ResponseBody>>
}
