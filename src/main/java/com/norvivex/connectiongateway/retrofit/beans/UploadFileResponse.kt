package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The upload details sit under the "upload" key of the response.
 */
data class UploadFileResponse(
    @SerializedName("upload")
    var uploadInfo : UploadInfo)
