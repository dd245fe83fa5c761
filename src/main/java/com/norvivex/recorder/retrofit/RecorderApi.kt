package com.norvivex.recorder.retrofit

import com.norvivex.recorder.retrofit.beans.AllHistoryCalls
import io.reactivex.Observable
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Streaming

/**
 * The call recorder's REST API (every request carries the Norvivex-Recorder-Key header).
 */
interface RecorderApi {

    /**
     * The recorded calls that match queries (server_id, user_id or flex_user_id, time ">=...").
     */
    @GET("api/calls")
    fun getAllCalls(@QueryMap queries: Map<String, String>): Observable<Response<AllHistoryCalls>>

    /**
     * The audio of one call; apiVer "2" asks the newer API ("api2/..."), "" the first one.
     */
    @Streaming
    @GET("api{api_ver}/calls/{server_id}/{call_id}/audio")
    fun download(
        @Path("api_ver") apiVer: String,
        @Path("server_id") serverId: Int,
        @Path("call_id") callId: Int,
        @Query("user_id") userId: Int
    ): Observable<ResponseBody>
}
