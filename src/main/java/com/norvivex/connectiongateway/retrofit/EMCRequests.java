package com.norvivex.connectiongateway.retrofit;

import com.norvivex.connectiongateway.retrofit.beans.CustomFieldsResponse;
import com.norvivex.connectiongateway.retrofit.beans.GroupsResponse;
import com.norvivex.connectiongateway.retrofit.beans.IssueResponse;
import com.norvivex.connectiongateway.retrofit.beans.IssuesResponse;
import com.norvivex.connectiongateway.retrofit.beans.ProjectsResponse;
import com.norvivex.connectiongateway.retrofit.beans.SimpleIssueBody;
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse;
import io.reactivex.Observable;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * None of these operations takes an Authorization argument, unlike the Retrofit interfaces in this
 * package. A Java interface, so Kotlin callers may use both the getter and the property form.
 */
public interface EMCRequests {

    Observable<IssuesResponse> getIssuesList(Map<String, String> parameters);

    Observable<IssueResponse> getDetailsIssue(int id);

    Observable<IssueResponse> createIssue(SimpleIssueBody body);

    Observable<IssueResponse> updateIssue(int id, SimpleIssueBody body);

    Observable<GroupsResponse> getGroupsList();

    /**
     * inputStream is nullable, so implementations must accept a call with no stream.
     */
    Observable<String> uploadFileSimple(String uploadUrl, InputStream inputStream);
    Observable<ProjectsResponse> getProjects(Map<String, String> parameters);
    /**
     * Every project.
     */
    default Observable<ProjectsResponse> getProjects() {
        return getProjects(new HashMap<>());
    }
    Observable<CustomFieldsResponse> getCustomFields();
    /**
     * Only the custom fields of one kind of object, e.g. "issue".
     */
    Observable<CustomFieldsResponse> getCustomFields(String customizedType);
    /**
     * The caller builds the multipart part and so chooses its form field name and content type.
     */
    Observable<UploadFileResponse> upload(RequestBody description, MultipartBody.Part assetFile);

    /**
     * Uploads one file under its own name with an empty description.
     */
    default Observable<UploadFileResponse> uploadFile(File file) {
        return upload(RequestBody.create(MediaType.parse("text/plain"), ""), MultipartBody.Part.createFormData("file", file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file)));
    }

}
