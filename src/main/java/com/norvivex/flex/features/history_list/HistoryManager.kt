/*
 * Declares what a history-list manager must offer: a service manager and protocol handler that
 * also exposes its presenter, the current history event, and controls for playing, seeking and
 * stopping an event's audio.
 */
package com.norvivex.flex.features.history_list

import com.norvivex.flex.features.history_list.presenter.HistoryListPresenter
import com.norvivex.flex.service.IProtocolHandler
import com.norvivex.flex.service.managers.IServiceManager
import com.norvivex.flex.service.model.HistoryEvent

/**
 * A list of available actions for the HistoryManager
 */
interface HistoryManager : IServiceManager, IProtocolHandler {

    val presenter: HistoryListPresenter
    /**
     * This is nullable, so callers must handle the case where no event is current.
     */
    val historyEvent: HistoryEvent?

    fun stop()
    fun stopPlaying()
    fun playAudio(evt: HistoryEvent)
    fun seekToPosition(seekPosition: Int)
    fun downloadAndPlay()
}
