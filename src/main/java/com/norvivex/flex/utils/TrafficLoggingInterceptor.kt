/*
 * Counts the bytes of each OkHttp call under one source id. Request body length and header size
 * are recorded as sent before the call proceeds. Response body and headers are recorded as
 * received after it. Header records add a fixed TCP/IP overhead. An SSL handshake failure is
 * announced as a broadcast before the exception is rethrown.
 */
package com.norvivex.flex.utils

import android.content.Intent
import java.io.IOException
import javax.net.ssl.SSLHandshakeException
import okhttp3.Interceptor
import okhttp3.Response

class TrafficLoggingInterceptor(private val mSource: Int, val trafficRecorder: ITrafficRecorder) : Interceptor {
    val TAG = TrafficLoggingInterceptor::class.java.simpleName
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.request().body() != null) {
            trafficRecorder.record(mSource, chain.request().body()!!.contentLength(), false, "")
        }
        if (chain.request().headers() != null) {
            trafficRecorder.record(mSource, chain.request().headers().byteCount() + TCPIP_HEADERS, false, "")
        }
        try {
            val response = chain.proceed(chain.request())
            if (response.body() != null) {
                trafficRecorder.record(mSource, response.body()!!.contentLength(), true, "")
            }
            if (response.headers() != null) {
                trafficRecorder.record(mSource, response.headers().byteCount() + TCPIP_HEADERS, true, "")
            }
            return response
        } catch (e: Exception) {
            // Any other exception is rethrown with no broadcast.
            if (e is SSLHandshakeException) {
                trafficRecorder.context?.also { context ->
                    context.sendBroadcast(Intent().also { intent ->
                        intent.action = "retrofit.tls_error"
                    })
                }
            }
            throw e
        }
    }

    companion object {
        /**
         * Added to each header record: 84 + 20 = 104 bytes, so a 200-byte header block counts as
         * 304.
         */
        const val TCPIP_HEADERS = 84 + 20 //TCP+IP
        const val TCP_HEADER = 84
        const val IP_HEADER = 20
    }
}
