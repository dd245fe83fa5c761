/*
 * Deserialises a JSON string into an UploadFileResponse with a new Gson, as a stateless singleton
 * mapping step.
 */
package com.norvivex.flex.features.emc

import com.google.gson.Gson
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse

import io.reactivex.functions.Function

object ParseUploadResponseFunction : Function<String, UploadFileResponse> {

    override fun apply(t: String): UploadFileResponse {
        return Gson().fromJson(t, UploadFileResponse::class.java)
    }
}
