/*
 * Declares the Retrofit HTTP endpoints for user journal entries: creating, deleting, listing,
 * listing unacknowledged ones, and acknowledging one entry or every entry that matches a filter.
 * Each method takes the Authorization header value as an argument, so the caller supplies the
 * token on every call. Each method also sends the same versioned Accept header. Filters travel as
 * one string in the "filters" query parameter. Results come back as RxJava Observables, which
 * requires Retrofit's RxJava call adapter.
 */
package com.norvivex.connectiongateway.retrofit.uaj

import com.norvivex.connectiongateway.retrofit.callreq.MeaninglessStatusResponse

import io.reactivex.Observable

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Acknowledgement calls are POSTs under /actions/userjournal, while the other calls use
 * /api/userjournal. getEntries is overloaded: the paged form needs both page and per_page as
 * non-null Ints, and the other form sends neither.
 */
interface UserActionJournalApi {
    // create entry
    @POST("/api/userjournal")
    @Headers("Accept:application/json;version:1.0")
    fun createEntry(@Header("Authorization") token: String,
                    @Body request: UserActionJournalRequest): Observable<UserActionJournalResponse>
    // delete entry
    @DELETE("/api/userjournal/{id}")
    @Headers("Accept:application/json;version:1.0")
    fun deleteEntry(@Header("Authorization") token: String, @Path("id") id: Int): Observable<MeaninglessStatusResponse>
    // get entries
    @GET("/api/userjournal")
    @Headers("Accept:application/json;version:1.0")
    fun getEntries(@Header("Authorization") token: String, @Query("filters") filters: String): Observable<UserActionJournalsResponse>
    // get entries
    @GET("/api/userjournal")
    @Headers("Accept:application/json;version:1.0")
    fun getEntries(@Header("Authorization") token: String, @Query("filters") filters: String,
                   @Query("page") page: Int, @Query("per_page") perPage: Int): Observable<UserActionJournalsResponse>
    // get not read entries
    @GET("/api/userjournal/not_ack")
    @Headers("Accept:application/json;version:1.0")
    fun getNotReadEntries(@Header("Authorization") token: String,
                          @Query("filters") filters: String): Observable<UserActionJournalsResponse>
    // mark as read entry
    @POST("/actions/userjournal/{id}/ack")
    @Headers("Accept:application/json;version:1.0")
    fun markAsReadEntry(@Header("Authorization") token: String, @Path("id") id: Int): Observable<MeaninglessStatusResponse>
    // mark as read entries
    @POST("/actions/userjournal/ack")
    @Headers("Accept:application/json;version:1.0")
    fun markAsReadEntries(@Header("Authorization") token: String,
                          @Query("filters") filters: String): Observable<MeaninglessStatusResponse>
}
