/*
 * Builds an OkHttp client and a Retrofit instance once, in the constructor, then hands out
 * implementations of the given annotated service interface through create(). Every request passes
 * through a basic logging interceptor. When a download listener is passed, a second interceptor
 * swaps large response bodies for a ProgressResponseBody that reports the percent read. JSON is
 * converted with the Gson from GsonFactory, and Observable calls are subscribed on the RxJava io
 * scheduler.
 */
package com.norvivex.connectiongateway.retrofit

import com.google.gson.Gson

import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class LightRetrofitServiceFactory<T>(baseUrl: String, private val retroService: Class<T>, onProgressDownloadListener: OnProgressDownloadListener?=null) {
    companion object {
        val TAG = LightRetrofitServiceFactory::class.java.simpleName
        val RFC_3339_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"
        val IMEI = "IMEI"
    }

    private val gson: Gson = GsonFactory.gson
    /**
     * Stays null when the Retrofit builder throws during init, for example on a base URL that
     * Retrofit rejects; create() then returns null.
     */
    private val retrofit: Retrofit?

    init {
        val okHttpClientBuilder = OkHttpClient.Builder()

        val interceptor = HttpLoggingInterceptor()

        // BASIC level logs request lines and response codes only, without headers or bodies. It is
        // added first, so it runs outside the progress interceptor below.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC
        okHttpClientBuilder.addInterceptor(interceptor)

        // check for track download progress
        if(onProgressDownloadListener != null){
            // The body is wrapped after the call has proceeded, so progress counts bytes as the
            // caller consumes the body.
            okHttpClientBuilder.addInterceptor(Interceptor { chain ->
                val originalResponse = chain.proceed(chain.request())
                originalResponse.body()?.let { responseBody ->
                    if(responseBody.contentLength() > 1000){
                        originalResponse.newBuilder()
                                .body(ProgressResponseBody(responseBody, onProgressDownloadListener))
                                .build() // update progress state to download listener
                    }else{
                        originalResponse
                    }
                }
            })
        }

        okHttpClientBuilder.connectTimeout(1, TimeUnit.SECONDS)
        okHttpClientBuilder.readTimeout(10, TimeUnit.SECONDS)
        okHttpClientBuilder.writeTimeout(10, TimeUnit.SECONDS)

        val client = okHttpClientBuilder.build()

        retrofit = try {
            Retrofit.Builder()
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .baseUrl(baseUrl)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
                    .build()
        } catch (e: Exception) {
            null
        }
    }


    fun create(): T? {
        return retrofit?.create(retroService)
    }
}
