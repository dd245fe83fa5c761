/*
 * Declares the lone worker endpoints as a Retrofit service. Each call sends the given token as the
 * Authorization header along with the fixed versioned Accept header, and returns an Observable
 * that emits the parsed JSON body once.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.LwpUsersRequest
import com.norvivex.connectiongateway.retrofit.beans.SensorCheckResultBody
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path

interface LoneWorkerApi {

    @Headers("Accept:application/json;version:1.0")
    @GET("/actions/lone_workers/activate")
    fun activateLWP(@Header("Authorization") token: String): Observable<BaseResponse>

    @Headers("Accept:application/json;version:1.0")
    @GET("/actions/lone_workers/deactivate")
    fun deactivateLWP(@Header("Authorization") token: String): Observable<BaseResponse>

    @Headers("Accept:application/json;version:1.0")
    @POST("/actions/lone_workers/sensor_check")
    fun sensorCheckResult(@Header("Authorization") token: String, @Body body: SensorCheckResultBody): Observable<BaseResponse>

    /**
     * The paths above start with a slash, so Retrofit resolves them from the host root; this one
     * and the next have no leading slash and are appended to the base URL's path.
     */
    @Headers("Accept:application/json;version:1.0")
    @GET("api/lone_workers/nfc_mandown")
    fun activateMandown(@Header("Authorization") token: String): Observable<BaseResponse>

    /**
     * Both placeholders are filled from the Int arguments, e.g. id 5 and serverId 2 give
     * api/lone_workers/5/2.
     */
    @Headers("Accept:application/json;version:1.0")
    @GET("api/lone_workers/{id}/{serverId}")
    fun getUserById(
        @Header("Authorization") token: String, @Path("id") id: Int, @Path("serverId") serverId: Int
    ): Observable<LwpUsersRequest>
}
