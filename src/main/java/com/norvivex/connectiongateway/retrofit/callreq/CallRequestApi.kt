/*
 * Retrofit endpoints for the call request queue, each returning an RxJava Observable that makes
 * its HTTP call only once subscribed. Every method takes the caller's ready-made Authorization
 * header value and sends a versioned JSON Accept header.
 */
package com.norvivex.connectiongateway.retrofit.callreq

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface CallRequestApi{

    /**
     * Posts the whole CallRequest wrapper, and the server's reply is parsed into the same wrapper
     * type.
     */
    @Headers("Accept:application/json;version:1.0")
    @POST("/api/calls/request_queue")
    fun createCallRequest(
        @Header("Authorization") token: String,
        @Body request: CallRequest
    ): Observable<CallRequest>


    @Headers("Accept:application/json;version:1.0")
    @POST("/api/calls/request_queue/{callReqId}/close")
    fun closeCallRequest(
        @Header("Authorization") token: String,
        @Path("callReqId") callReqId: Int
    ): Observable<MeaninglessStatusResponse>


    /**
     * The request id travels in the path, and the body carries the new priority as a
     * CallRequestContent.
     */
    @Headers("Accept:application/json;version:1.0")
    @POST("/api/calls/request_queue/{callReqId}/priority")
    fun updateCallRequestPriority(
        @Header("Authorization") token: String,
        @Path("callReqId") callReqId: Int,
        @Body request: CallRequestContent
    ): Observable<MeaninglessStatusResponse>


    /**
     * Getting list of CallRequests (filtered)
     *
     */
    @Headers("Accept:application/json;version:1.0")
    @GET("/api/calls/request_queue")
    fun getCallRequestsFiltered(
        @Header("Authorization") token: String,
        @Query("filters") filters: String
    ): Observable<CallRequestList>


}
