/*
 * Declares the task manager endpoints for Retrofit: listing and reading issues, projects, custom
 * fields and groups, creating and updating issues, and uploading files. Every call carries the
 * caller's Authorization header and the versioned Accept header, and emits the parsed JSON
 * response once. All paths start with a slash, so they resolve from the host root whatever path
 * the base URL has.
 */
package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.IssuesResponse
import com.norvivex.connectiongateway.retrofit.beans.ProjectsResponse
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse
import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap

interface TaskManagerApi {

    @Headers("Accept:application/json;version:1.0")
    @GET("/api/emc/issues.json")
    fun getIssuesList(@Header("Authorization") token: String, @QueryMap parameters: Map<String, String>
    ): Observable<IssuesResponse>

    @Headers("Accept:application/json;version:1.0")
    @GET("/api/emc/projects.json")
    fun getProjects(@Header("Authorization") token: String, @QueryMap parameters: Map<String, String>
    ): Observable<ProjectsResponse>

    @Headers("Accept:application/json;version:1.0")
    @GET("/api/emc/issues/{id}.json?include=children&include=journals&include=attachments")
    fun getDetailsIssue(@Header("Authorization") token: String, @Path("id") id: Int): Observable<IssueResponse>

    @GET("/api/emc/custom_fields.json")
    @Headers("Accept:application/json;version:1.0")
    fun getCustomFields(@Header("Authorization") token: String): Observable<CustomFieldsResponse>

    /**
     * Overload of the call above that adds customized_type as a query parameter.
     */
    @Headers("Accept:application/json;version:1.0")
    @GET("/api/emc/custom_fields.json")
    fun getCustomFields(@Header("Authorization") token: String, @Query("customized_type") customizedType: String): Observable<CustomFieldsResponse>

    @GET("/api/emc/groups.json?include=users")
    @Headers("Accept:application/json;version:1.0")
    fun getGroupList(@Header("Authorization") token: String): Observable<GroupsResponse>

    /**
     * The same SimpleIssueBody is sent with PUT to an existing id here and with POST to the
     * collection in createIssue.
     */
    @Headers("Accept:application/json;version:1.0")
    @PUT("/api/emc/issues/{id}.json")
    fun updateIssue(@Header("Authorization") token: String, @Path("id") id: Int, @Body body: SimpleIssueBody): Observable<IssueResponse>

    @Headers("Accept:application/json;version:1.0")
    @POST("/api/emc/issues.json")
    fun createIssue(@Header("Authorization") token: String, @Body body: SimpleIssueBody): Observable<IssueResponse>

    /**
     * Sent as multipart: the description RequestBody becomes a part named description, and the
     * file part supplies its own name and headers.
     */
    @Headers("Accept:application/json;version:1.0")
    @Multipart
    @POST("/api/emc/uploads.json")
    fun upload(@Header("Authorization") token: String, @Part("description") description: RequestBody, @Part file: MultipartBody.Part): Observable<UploadFileResponse>
}
