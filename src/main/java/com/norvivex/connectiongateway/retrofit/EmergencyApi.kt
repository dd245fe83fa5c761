/*
 * Declares the emergency requests: a paged, optionally sorted list, and start and stop actions
 * that both post an EmergencyEvent but decode different result types.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.EmergencyEvent
import com.norvivex.connectiongateway.retrofit.beans.EmergencyResult
import com.norvivex.connectiongateway.retrofit.beans.ListEmergency

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Query

interface EmergencyApi {

    /**
     * This path has no leading slash, so it resolves under the base URL's path, unlike start and
     * stop, which resolve from the host root.
     */
    @GET("api/emergency")
    @Headers(AuthorizationApi.HEADER)
    fun getEmergencyList(@Header("Authorization") token: String,
                         @Query("page") page: Int,
                         @Query("per_page") per_page: Int,
                         @Query("sort") sort: String?,
                         @Query("sort_dir") sort_dir: String?): Observable<ListEmergency>

    @POST("/actions/emergency/start")
    @Headers(AuthorizationApi.HEADER)
    fun startEmergency(@Header("Authorization") token: String, @Body emergency: EmergencyEvent): Observable<EmergencyResult>

    @POST("/actions/emergency/stop")
    @Headers(AuthorizationApi.HEADER)
    fun stopEmergency(@Header("Authorization") token: String, @Body emergency: EmergencyEvent): Observable<BaseResponse>
}
