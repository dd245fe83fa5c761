package com.norvivex.connectiongateway

import com.norvivex.connectiongateway.retrofit.GsonFactory
import com.norvivex.connectiongateway.retrofit.beans.UploadFileResponse
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.io.InputStream
import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Response

/**
 * Uploads a file as the raw request body (application/octet-stream) and emits the upload token
 * the server answers with, for attaching the file to a task. A missing stream uploads no bytes.
 * An HTTP error is an HttpException, so a 401 makes the token store fetch a new token.
 */
class UploadFilesService {

    private val client = OkHttpClient.Builder()
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun uploadFileSimple(token: String, url: String, input: InputStream?): Observable<String> =
        Observable.fromCallable {
            val bytes = input?.use { it.readBytes() } ?: ByteArray(0)
            val request = Request.Builder()
                .url(url)
                .header("Authorization", token)
                .header("Accept", "application/json;version:1.0")
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), bytes))
                .build()
            client.newCall(request).execute().use { response ->
                val body = response.body()!!
                if (!response.isSuccessful) throw HttpException(Response.error<Any>(body, response))
                GsonFactory.gson.fromJson(body.string(), UploadFileResponse::class.java).uploadInfo.token
            }
        }.subscribeOn(Schedulers.io())
}
