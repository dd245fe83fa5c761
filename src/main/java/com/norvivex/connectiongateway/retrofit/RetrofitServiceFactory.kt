package com.norvivex.connectiongateway.retrofit

import com.norvivex.connectiongateway.retrofit.beans.RestParameters
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.NetworkUtils
import com.norvivex.flex.utils.Tls12SocketFactory
import com.norvivex.flex.utils.TrafficLoggingInterceptor
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the Retrofit service of one gateway API at restParameters.serverUrl. Every request carries
 * the device's IMEI header and is counted under source by the traffic recorder. Without
 * needErrorRecovering a request is not retried after a failed connection; a listener gets the
 * download progress of bodies over 1000 bytes; longConnectTimeout allows a minute to connect.
 * A server URL that Retrofit refuses makes create() throw IllegalArgumentException.
 */
class RetrofitServiceFactory<T>(
    private val restParameters: RestParameters,
    private val retroService: Class<T>,
    private val source: Int,
    private val trafficRecorder: ITrafficRecorder,
    private val needErrorRecovering: Boolean? = false,
    private val onProgressDownloadListener: OnProgressDownloadListener? = null,
    private val longConnectTimeout: Boolean = false
) {
    companion object {
        val TAG = RetrofitServiceFactory::class.java.simpleName
        const val RFC_3339_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
    }

    private val retrofit: Retrofit by lazy {
        Retrofit.Builder()
            .client(okHttpClient())
            .addConverterFactory(GsonConverterFactory.create(GsonFactory.gson))
            .baseUrl(restParameters.serverUrl)
            .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .build()
    }

    fun create(): T = retrofit.create(retroService)

    private fun okHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
            .sslSocketFactory(Tls12SocketFactory(NetworkUtils.getSSLContext().socketFactory), NetworkUtils.getTrustManager())
            .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS, ConnectionSpec.CLEARTEXT))
            .retryOnConnectionFailure(needErrorRecovering == true)
            .connectTimeout(if (longConnectTimeout) 60 else 10, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                chain.proceed(chain.request().newBuilder()
                    .header(LightRetrofitServiceFactory.IMEI, restParameters.imei)
                    .build())
            }
            .addNetworkInterceptor(TrafficLoggingInterceptor(source, trafficRecorder))
        onProgressDownloadListener?.let { listener ->
            builder.addInterceptor(Interceptor { chain ->
                val response = chain.proceed(chain.request())
                val body = response.body()
                if (body != null && body.contentLength() > 1000) {
                    response.newBuilder().body(ProgressResponseBody(body, listener)).build()
                } else {
                    response
                }
            })
        }
        return builder.build()
    }
}
