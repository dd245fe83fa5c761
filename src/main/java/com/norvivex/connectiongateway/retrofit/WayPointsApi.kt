/*
 * Declares GET and POST on the same waypoints path. Both return a retrofit Response, so callers
 * read non-2xx status codes from it rather than receiving them as errors.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.Waypoints
import io.reactivex.Observable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface WayPointsApi {

    @Headers("Accept:application/json;version:1.0")
    @GET("/api/waypoints")
    fun waypoints(@Header("Authorization") token: String): Observable<Response<Waypoints>>

    @Headers("Accept:application/json;version:1.0")
    @POST("/api/waypoints")
    fun createWaypoint(
            @Header("Authorization") token: String, @Body waypoints: Waypoints
    ): Observable<Response<Void>>
}
