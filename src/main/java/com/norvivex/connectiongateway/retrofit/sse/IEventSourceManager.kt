package com.norvivex.connectiongateway.retrofit.sse

import io.reactivex.Observable

/**
 * Interfaces for managing event source class
 */
interface IEventSourceManager {

    fun start(token: String): Observable<SseData>

    fun stop()

}
