/*
 * Builds Retrofit access to the recorder service, and every read of recorderApi assembles a fresh
 * Retrofit over a fresh OkHttpClient. That client adds the key header to each request, logs bodies
 * with that header redacted, passes network traffic to trafficRecorder, and picks TLS 1.2 or 1.0
 * from what the default SSL context supports. Responses are parsed by gson, and Rx calls subscribe
 * on the IO scheduler.
 */
package com.norvivex.recorder.retrofit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.NetworkUtils
import com.norvivex.flex.utils.Tls12SocketFactory
import com.norvivex.flex.utils.TrafficLoggingInterceptor
import com.norvivex.flex.utils.TrafficRecorder
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitServiceFactory(
        val uri: String,
        val key: String,
        val trafficRecorder: ITrafficRecorder
) {
    /**
     * Any exception while building or creating the service, such as Retrofit rejecting uri as a
     * base URL, yields null, so callers must null-check.
     */
    val recorderApi: RecorderApi?
        get() = try {
            retrofit.create(RecorderApi::class.java)
        } catch (e: Exception) {
            null
        }

    /**
     * This is a getter, not a stored value, so each access builds a new Retrofit, a new client and
     * a new connection pool.
     */
    private val retrofit: Retrofit
        get() = Retrofit.Builder()
                .client(createOkHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .baseUrl(uri)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                .build()

    val gson: Gson = GsonBuilder()
            .setDateFormat(RFC_3339_DATE_FORMAT)
            .create()

    private val createOkHttpClient: OkHttpClient
        get() {
            return okHttpClient
        }

    private val okHttpClient: OkHttpClient
        get() {
            // The pool keeps at most 5 idle connections and evicts each after 1 second idle.
            val builder = OkHttpClient.Builder()
                .sslSocketFactory(
                    Tls12SocketFactory(NetworkUtils.getSSLContext().socketFactory),
                    NetworkUtils.getTrustManager()
                )
                .addNetworkInterceptor(
                    TrafficLoggingInterceptor(TrafficRecorder.SOURCE_SERVICE_RECORDER, trafficRecorder)
                )
                .connectionPool(ConnectionPool(5, 1000, TimeUnit.MILLISECONDS))
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(40, TimeUnit.SECONDS)
                .addInterceptor { chain ->
                    val original = chain.request()
                    val originalHttpUrl = original.url()

                    // This interceptor runs before the logging interceptor added below, so the
                    // logger sees the key and must redact it.
                    val requestBuilder = original.newBuilder()
                        .addHeader("Norvivex-Recorder-Key", key)
                        .url(originalHttpUrl)
                    val request = requestBuilder.build()
                    chain.proceed(request)
                }
                .addInterceptor(
                    HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
                        .apply { redactHeader("Norvivex-Recorder-Key") }
                )

            // If the check finds TLSv1.2 the client allows only TLS 1.2, and otherwise, or on an
            // exception, only TLS 1.0.
            val spec = if (isNewTlsEnabled())
                ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                    .tlsVersions(TlsVersion.TLS_1_2).build()
            else
                ConnectionSpec.Builder(ConnectionSpec.COMPATIBLE_TLS)
                    .tlsVersions(TlsVersion.TLS_1_0).build()

            val specs = mutableListOf<ConnectionSpec>()
            specs.add(spec)
            // With CLEARTEXT in the list, a plain http base URL can still connect.
            specs.add(ConnectionSpec.CLEARTEXT)
            builder.connectionSpecs(specs)

            return builder.build()
        }

    private fun isNewTlsEnabled(): Boolean {
        return try {
            val sslParams = SSLContext.getDefault().supportedSSLParameters
            sslParams.protocols.contains("TLSv1.2")
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        val TAG = RetrofitServiceFactory::class.java.simpleName

        /**
         * gson reads this once, when a factory is constructed.
         */
        var RFC_3339_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ"
            private set
    }
}
