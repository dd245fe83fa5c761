/*
 * Declares the yellow alarm endpoints: start, stop and continue each return a BaseResponse, and
 * time_left returns a YellowTimeLeft. All are GETs with relative paths, so they are appended to
 * any path in the base URL, and each needs the Authorization value.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseResponse
import com.norvivex.connectiongateway.retrofit.beans.YellowTimeLeft
import io.reactivex.Observable
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers

interface YellowAlarmApi {

    @GET("actions/lone_workers/yellow_alarm/start")
    @Headers("Accept:application/json;version:1.0")
    fun yellowStart(@Header("Authorization") token: String): Observable<BaseResponse>

    @GET("actions/lone_workers/yellow_alarm/stop")
    @Headers("Accept:application/json;version:1.0")
    fun yellowStop(@Header("Authorization") token: String): Observable<BaseResponse>

    @GET("actions/lone_workers/yellow_alarm/continue")
    @Headers("Accept:application/json;version:1.0")
    fun yellowContinue(@Header("Authorization") token: String): Observable<BaseResponse>

    @GET("actions/lone_workers/yellow_alarm/time_left")
    @Headers("Accept:application/json;version:1.0")
    fun yellowTimeLeft(@Header("Authorization") token: String): Observable<YellowTimeLeft>
}
