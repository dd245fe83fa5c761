package com.norvivex.connectiongateway.retrofit.beans

import com.google.gson.annotations.SerializedName

/**
 * The upload details sit under the "upload" key of the response.
 */
data class UploadFileResponse(
    @SerializedName("upload")
    var uploadInfo : UploadInfo) {
    /** The uploaded file as a task update names it (its token). */
    val upload: Upload
        get() = Upload(uploadInfo.token, uploadInfo.filename, uploadInfo.content_type, uploadInfo.description)
}
