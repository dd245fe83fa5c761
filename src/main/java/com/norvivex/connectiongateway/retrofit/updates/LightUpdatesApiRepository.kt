/*
 * Implements the update requests over the header-less API, built by a Retrofit factory that
 * reports download progress to the listener. Each call falls back to a fixed result when no
 * service was created. A download is then turned into a DownloadResponse.
 */
package com.norvivex.connectiongateway.retrofit.updates

import com.norvivex.connectiongateway.retrofit.LightRetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.OnProgressDownloadListener
import io.reactivex.Observable

class LightUpdatesApiRepository(baseUrl: String,
                                onProgressDownloadListener: OnProgressDownloadListener) : UpdatesApiRequests {

    private val retrofitServiceFactoryUpdates = LightRetrofitServiceFactory(baseUrl,
        LightUpdatesApi::class.java,
        onProgressDownloadListener
    )

    /**
     * create() can return null here, so each call below reaches the service through a safe call.
     */
    private val updatesService = retrofitServiceFactoryUpdates.create()

    override fun getLastVersion(app: String, branch: String): Observable<VersionResponse> {
        // Without a service, the result is version "0.0.0" with no forced install, and no request
        // is made.
        return updatesService?.getLastVersion(app, branch) ?:
                Observable.just(VersionResponse("0.0.0", false))
    }

    override fun downloadVersion(app: String, branch: String, version: String): Observable<DownloadResponse> {
        return updatesService?.downloadVersion(app, branch, version)?.map { data ->
            if (data.isSuccessful) {
                DownloadResponse(
                    data.headers()["Content-Length"]?.toLong() ?: 0,
                    data.headers()["File-Name"] ?: "norvivex.apk",
                    data.headers()["Content-Type"] ?: "",
                    data.body()?.byteStream()
                )
            } else {
                // An unsuccessful status throws inside map, so subscribers get an error with an
                // empty message.
                throw Exception("")
            }
        } ?: Observable.just(DownloadResponse(0, "", "", null))
    }
}
