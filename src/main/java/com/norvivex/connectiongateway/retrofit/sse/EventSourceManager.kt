/*
 * Opens a server-sent events stream over OkHttp and republishes its callbacks as SseData items on
 * an RxJava PublishSubject. start closes any earlier stream and creates a new subject. It then
 * builds a client with the authorization header, TLS settings and traffic logging, starts the
 * EventSource and returns the subject. A single EventHandlerImpl is reused across starts and reads
 * the current subject field on every callback. Events therefore reach the subject of the latest
 * start, and nothing is emitted after stop clears it.
 */
package com.norvivex.connectiongateway.retrofit.sse

import com.launchdarkly.eventsource.EventHandler
import com.launchdarkly.eventsource.EventSource
import com.launchdarkly.eventsource.MessageEvent
import com.norvivex.flex.utils.ITrafficRecorder
import com.norvivex.flex.utils.NetworkUtils
import com.norvivex.flex.utils.Tls12SocketFactory
import com.norvivex.flex.utils.TrafficLoggingInterceptor
import com.norvivex.flex.utils.errors.throwables.ServerNameSyntaxException

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

import java.net.URI
import java.net.URISyntaxException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLContext

import okhttp3.ConnectionPool
import okhttp3.ConnectionSpec
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

/**
 * Class used for SSE.
 *
 */
class EventSourceManager(sseUrl: String,
                         val source: Int,
                         val trafficRecorder: ITrafficRecorder) : IEventSourceManager {

    private val uri: URI
    private var eventSource: EventSource? = null
    private var sseDataSubject: PublishSubject<SseData>? = null

    private val handler = EventHandlerImpl()

    init {
        uri = try {
            URI(sseUrl.replace(" ", ""))
        } catch (e: URISyntaxException) {
            throw ServerNameSyntaxException(e)
        }
    }

    /**
     * Creates connection to server, adds SSL_PROTOCOL parameters using custom TrustManager.
     * Returns the subject
     *
     * @param token access token to authorize server connections
     */
    override fun start(token: String): Observable<SseData> {
        // Closing the previous stream first completes its subject, so earlier subscribers receive
        // onComplete and no old connection stays open.
        stop()

        // A PublishSubject only passes on items emitted after a subscription. A subscriber that
        // attaches after onOpen fires misses the connect item.
        sseDataSubject = PublishSubject.create()

        val headers = Headers.Builder()
                .add(AUTHORIZATION, token)
                .add(CACHE_CONTROL, "no-cache")
                .build()

        val builder = OkHttpClient.Builder()
                .sslSocketFactory(Tls12SocketFactory(NetworkUtils.getSSLContext().socketFactory), NetworkUtils.getTrustManager())
                .connectionPool(ConnectionPool(1, 1, TimeUnit.SECONDS))
                .connectTimeout(0, TimeUnit.MILLISECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .writeTimeout(0, TimeUnit.MILLISECONDS)
                .addInterceptor(TrafficLoggingInterceptor(source, trafficRecorder))
                .retryOnConnectionFailure(true)

        // If the default context supports TLSv1.2, only TLS 1.2 with the modern cipher suites is
        // allowed. Otherwise the client uses TLS 1.0 with the compatible suites.
        val spec: ConnectionSpec =
                if (isNewTlsEnabled()) {
                    ConnectionSpec
                            .Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build()
                } else {
                    ConnectionSpec
                            .Builder(ConnectionSpec.COMPATIBLE_TLS)
                            .tlsVersions(TlsVersion.TLS_1_0)
                            .build()
                }

        // CLEARTEXT is allowed as well, so plain http URLs can also connect.
        val connectionSpecs = listOf(spec, ConnectionSpec.CLEARTEXT)

        builder.connectionSpecs(connectionSpecs)

        val client = builder.build()

        eventSource = EventSource.Builder(handler, uri)
                .client(client)
                .headers(headers)
                .build()

        eventSource!!.start()

        return sseDataSubject!!
    }

    private fun isNewTlsEnabled(): Boolean {
        try {
            // Any failure while reading the default context or its parameters counts as no TLSv1.2
            // support.
            val sslContext = SSLContext.getDefault()
            val protocols = sslContext.supportedSSLParameters.protocols
            if (protocols.contains("TLSv1.2")) {
                return true
            }
        } catch (e: Exception) {
            /**nothing**/
        }
        return false
    }

    /**
     * Stops and closes event source.
     */
    override fun stop() {
        try {
            // If close throws, the exception is swallowed and the remaining steps of this block
            // are skipped.
            eventSource?.close()
            eventSource = null
            sseDataSubject?.onComplete()
            sseDataSubject = null
        } catch (e: Exception) {
            /**nothing**/
        }
    }

    /**
     * Handler for event source
     *
     * @see #EventHandler
     */
    inner class EventHandlerImpl : EventHandler {
        override fun onOpen() {
            sseDataSubject?.onNext(SseData("connect", ""))
        }

        override fun onClosed() {
            sseDataSubject?.onNext(SseData("disconnect", ""))
        }

        /**
         * Called on new message from server
         * Records the traffic and emits an [SseData] object
         */
        override fun onMessage(event: String, messageEvent: MessageEvent) {
            // The size is an estimate: the event name length plus the data length plus a fixed 40.
            // For example, event "update" (6) with 100 characters of data records 146.
            val dataLength = event.length + messageEvent.data.length + 40
            trafficRecorder.record(source, dataLength.toLong(), true, "sse")
            sseDataSubject?.onNext(SseData(event, messageEvent))
        }

        /**
         * Called on COMMENT DATA TYPE without id and event data or data: prefix
         */
        override fun onComment(comment: String) {
            sseDataSubject?.onNext(SseData("COMMENT_DATA_TYPE", comment))
        }

        /**
         * Forwards the error to the subject if it has observers
         */
        override fun onError(throwable: Throwable) {
            // With no observers the error is dropped, which also leaves the subject open rather
            // than terminated.
            if (sseDataSubject?.hasObservers() == true) {
                sseDataSubject?.onError(throwable)
            }
        }
    }

    companion object {
        private val TAG = EventSourceManager::class.java.simpleName
        const val AUTHORIZATION = "authorization"
        const val CACHE_CONTROL = "cache-control"
    }

}
