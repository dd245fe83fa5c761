/*
 * Declares the guard-tour endpoints: listing tours with or without a filter, counting them,
 * reading one tour's remaining time, confirming a checkpoint by QR or NFC, and starting or
 * stopping a tour. No path has a leading slash, so all resolve under the base URL's path, and
 * every call sends the token as the Authorization header.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.AssignGuardTourBody
import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.CountResponse
import com.norvivex.connectiongateway.retrofit.beans.GuardTourTimeLeftMessage
import com.norvivex.connectiongateway.retrofit.beans.GuardTours
import com.norvivex.connectiongateway.retrofit.beans.SentData

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface GuardToursApi {

    //
    // Guard Tours
    //

    @GET("api/guard_tours")
    @Headers(AuthorizationApi.HEADER)
    fun guardTourList(@Header("Authorization") token: String): Observable<GuardTours>

    /**
     * Same path as the unfiltered overload; the filter string goes unchanged into the filters
     * query parameter, which Retrofit URL-encodes.
     */
    @GET("api/guard_tours")
    @Headers(AuthorizationApi.HEADER)
    fun guardTourList(@Header("Authorization") token: String,
                      @Query("filters") filter: String): Observable<GuardTours>

    @GET("api/guard_tours/count")
    @Headers(AuthorizationApi.HEADER)
    fun guardTourCount(@Header("Authorization") token: String): Observable<CountResponse>

    /**
     * The Int id fills the path segment, so for id 12 the request goes to
     * api/guard_tours/12/time_left.
     */
    @GET("api/guard_tours/{id}/time_left")
    @Headers(AuthorizationApi.HEADER)
    fun guardTourTimeLeft(@Header("Authorization") token: String, @Path("id") id: Int): Observable<GuardTourTimeLeftMessage>

    /**
     * The QR and NFC variants post the same SentData shape and differ only in the action path.
     */
    @POST("actions/guard_tours/qr")
    @Headers(AuthorizationApi.HEADER)
    fun approvePointQr(@Header("Authorization") token: String, @Body data: SentData): Observable<BaseResponse>

    @POST("actions/guard_tours/nfc")
    @Headers(AuthorizationApi.HEADER)
    fun approvePointNfc(@Header("Authorization") token: String, @Body data: SentData): Observable<BaseResponse>

    @POST("actions/guard_tours/start")
    @Headers(AuthorizationApi.HEADER)
    fun assignGuardTour(@Header("Authorization") token: String, @Body body: AssignGuardTourBody): Observable<BaseResponse>

    /**
     * Stop posts only an AssignGuardTourBody.UserID, while start posts the full
     * AssignGuardTourBody.
     */
    @POST("actions/guard_tours/stop")
    @Headers(AuthorizationApi.HEADER)
    fun disAssignGuardTour(@Header("Authorization") token: String, @Body body: AssignGuardTourBody.UserID): Observable<BaseResponse>
}
