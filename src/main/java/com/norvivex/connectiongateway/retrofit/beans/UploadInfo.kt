/*
 * Upload details read from the upload key of UploadFileResponse, which copies these four fields
 * into an Upload.
 */
package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

data class UploadInfo(
    @SerializedName("token")
    var token:String,
    @SerializedName("filename")
    var filename:String,
    @SerializedName("description")
    var description:String,
    @SerializedName("content_type")
    var content_type:String)
