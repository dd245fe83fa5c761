package com.norvivex.flex.features.remotevideo.streaming

/**
 * Starts and stops the external streaming app.
 */
interface Streamer {
    fun start()
    fun stop()
}
