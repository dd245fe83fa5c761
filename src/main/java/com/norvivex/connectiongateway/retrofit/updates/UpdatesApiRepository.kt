/*
 * Implements the update requests over the authorized API. It builds two Retrofit services from the
 * same REST parameters and traffic recorder: one for updates, which also reports download
 * progress, and one for authorization. The authorization service and the user back a TokenStore.
 * Every update call is routed through tokenSender, which supplies the token that the request is
 * built with.
 */
package com.norvivex.connectiongateway.retrofit.updates

import com.norvivex.connectiongateway.retrofit.AuthorizationApi
import com.norvivex.connectiongateway.retrofit.OnProgressDownloadListener
import com.norvivex.connectiongateway.retrofit.RetrofitServiceFactory
import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.connectiongateway.retrofit.tokens.TokenStore
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.TrafficRecorder
import io.reactivex.Observable

class UpdatesApiRepository(restParameters: RestParameters,
                           trafficRecorder: ITrafficRecorder,
                           onProgressDownloadListener: OnProgressDownloadListener
                          ) : UpdatesApiRequests {

    private val retrofitServiceFactoryUpdates = RetrofitServiceFactory(restParameters,
        UpdatesApi::class.java,
        TrafficRecorder.SOURCE_SERVICE_UPDATES,
        trafficRecorder,
        null,
        onProgressDownloadListener
    )

    /**
     * The !! makes construction throw if the factory returns null. This differs from the light
     * repository, which falls back instead.
     */
    private val updatesService = retrofitServiceFactoryUpdates.create()!!

    /**
     * This factory records traffic under the auth source, and its service is used only by the
     * TokenStore.
     */
    private val retrofitServiceFactory = RetrofitServiceFactory(restParameters,
        AuthorizationApi::class.java,
        TrafficRecorder.SOURCE_SERVICE_AUTH,
        trafficRecorder
    )

    private val lwpService = retrofitServiceFactory.create()

    private val user = restParameters.user

    private val tokenStore = TokenStore(lwpService, user)

    override fun getLastVersion(app: String, branch: String): Observable<VersionResponse> {
        // tokenSender hands a token to the lambda, which builds the request with that token.
        return tokenStore.tokenSender { updatesService.getLastVersion(it, app, branch) }
    }

    override fun downloadVersion(app: String, branch: String, version: String): Observable<DownloadResponse> {
        return tokenStore.tokenSender { token ->
            updatesService.downloadVersion(token, app, branch, version) }.map { data ->
            if (data.isSuccessful) {
                DownloadResponse(
                    data.headers()["Content-Length"]?.toLong() ?: 0,
                    data.headers()["File-Name"] ?: "norvivex.apk",
                    data.headers()["Content-Type"] ?: "",
                    data.body()?.byteStream()
                )
            } else {
                throw Exception("")
            }
        }
    }
}
