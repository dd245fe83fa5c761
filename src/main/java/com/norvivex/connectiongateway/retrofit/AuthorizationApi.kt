/*
 * Declares the Retrofit call that posts a BaseRestUser to api/sessions for a ServerToken, plus the
 * Accept header constant that every other API interface reuses.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.BaseRestUser
import com.norvivex.connectiongateway.retrofit.beans.ServerToken

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface AuthorizationApi {

    companion object {
        const val HEADER = "Accept:application/json;version:1.0"
    }

    @POST("api/sessions")
    @Headers(HEADER)
    fun getToken(@Body body: BaseRestUser): Observable<ServerToken>

}
