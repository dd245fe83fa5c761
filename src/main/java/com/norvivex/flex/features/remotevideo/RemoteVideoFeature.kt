package com.norvivex.flex.features.remotevideo

import android.content.Context

import com.norvivex.connectiongateway.retrofit.sse.Event
import com.norvivex.flex.features.IAction
import com.norvivex.flex.features.IFeature
import com.norvivex.flex.features.IStatus
import com.norvivex.flex.features.remotevideo.streaming.Streamer
import com.norvivex.flex.features.remotevideo.streaming.StreamerImpl
import com.norvivex.flex.service.IProtocolHandler

/**
 * Remote video ("allow_rv"): while the feature is enabled the external webcam-streaming app
 * streams; enabling starts it and disabling stops it through its broadcast intents.
 */
class RemoteVideoFeature : IFeature {

    private var streamer: Streamer? = null

    override fun enable(context: Context) {
        streamer = StreamerImpl(context).also { it.start() }
    }

    override fun disable() {
        streamer?.stop()
        streamer = null
    }

    override fun requestEnable(context: Context): Boolean = true

    override fun getProtocolHandler(): IProtocolHandler? = null

    override fun getActions(item: Any?): List<IAction>? = null

    override fun <T> getStatuses(item: T?): List<IStatus<T>>? = null

    override fun getDrawerAction(): IAction? = null

    override fun getEventsFilter(): Collection<Event>? = null
}
