/*
 * Start and stop pair, implemented by SseEventsController to begin and end filter sending.
 */
package com.norvivex.connectiongateway.retrofit.sse.controller

interface ISseEventsController {

    fun start()

    fun stop()
}
