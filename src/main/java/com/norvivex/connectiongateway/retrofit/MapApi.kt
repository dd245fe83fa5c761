/*
 * Declares the map endpoints for Retrofit: listing zones, posting a position, posting a guard tour
 * point comment and fetching last positions, each authorised by the passed Authorization value.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.MaptoolPosition
import com.norvivex.connectiongateway.retrofit.beans.PointCommentBody
import com.norvivex.connectiongateway.retrofit.beans.PositionsResponse
import com.norvivex.connectiongateway.retrofit.beans.Zones
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST

interface MapApi {

    @GET("api/zones")
    @Headers("Accept:application/json;version:1.0")
    fun zoneList(@Header("Authorization") token: String): Observable<Zones>

    @Headers("Accept:application/json;version:1.0")
    @POST("api/positions")
    fun sendPosition(@Header("Authorization") token: String, @Body position: MaptoolPosition): Observable<BaseResponse>

    @Headers("Accept:application/json;version:1.0")
    @POST("actions/guard_tours/comment")
    fun pointComment(@Header("Authorization") token: String, @Body position: PointCommentBody): Observable<BaseResponse>

    /**
     * The leading slash makes Retrofit resolve this path from the host root, while the other three
     * are appended to the base URL's path.
     */
    @GET("/api/positions/last")
    @Headers("Accept:application/json;version:1.0")
    fun positions(@Header("Authorization") token: String): Observable<PositionsResponse>
}
