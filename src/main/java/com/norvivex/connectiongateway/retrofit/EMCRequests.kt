package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse
import com.norvivex.connectiongateway.retrofit.beans.IssuesResponse
import com.norvivex.connectiongateway.retrofit.beans.ProjectsResponse
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse

import io.reactivex.Observable

import java.io.InputStream

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * None of these operations takes an Authorization argument, unlike the Retrofit interfaces in this
 * package.
 */
interface EMCRequests {

    fun getIssuesList(parameters: MutableMap<String, String>): Observable<IssuesResponse>

    fun getDetailsIssue(id: Int): Observable<IssueResponse>

    fun createIssue(body: SimpleIssueBody): Observable<IssueResponse>

    fun updateIssue(id: Int, body: SimpleIssueBody): Observable<IssueResponse>

    fun getGroupsList(): Observable<GroupsResponse>

    /**
     * inputStream is nullable, so implementations must accept a call with no stream.
     */
    fun uploadFileSimple(uploadUrl: String, inputStream: InputStream?): Observable<String>
    fun getProjects(parameters: MutableMap<String, String>): Observable<ProjectsResponse>
    fun getCustomFields(): Observable<CustomFieldsResponse>
    /**
     * The caller builds the multipart part and so chooses its form field name and content type.
     */
    fun upload(description: RequestBody, assetFile: MultipartBody.Part): Observable<UploadFileResponse>

}
