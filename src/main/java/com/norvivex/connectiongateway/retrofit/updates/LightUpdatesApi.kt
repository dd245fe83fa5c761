/*
 * Declares Retrofit calls that send no Authorization header. One call fetches the latest version
 * record for an app on a branch. The other streams the file of a given version.
 */
package com.norvivex.connectiongateway.retrofit.updates

import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Streaming

interface LightUpdatesApi {

    @GET("/api/updates/{app}/{branch}")
    fun getLastVersion(@Path("app") app: String,
                       @Path("branch") branch: String): Observable<VersionResponse>

    @GET("/actions/updates/{app}/{branch}/{version}")
    @Streaming
    fun downloadVersion(@Path("app") app: String,
                        @Path("branch") branch: String,
                        @Path("version") version: String): Observable <Response<ResponseBody>>
}
