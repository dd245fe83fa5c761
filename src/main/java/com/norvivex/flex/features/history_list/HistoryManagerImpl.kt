/*
 * Turns a downloaded call-history record into a playable history event and drives its playback.
 * downloadAndPlay fetches the presenter's current entry through the repository; processData parses
 * the bytes as a TAMessage; handleTAMessage builds or reuses a HistoryEvent, stores it in
 * historyEvent and fills its audio; playAudio then hands a copy to the audio manager. The playback
 * callbacks write progress back into the presenter's current entry. They act only when the entry's
 * callId matches the playing object's message id, and they refresh the adapter on the main thread.
 * The init block must create the repository before the presenter, and stop() clears pending
 * download subscriptions.
 */
package com.norvivex.flex.features.history_list

import android.util.SparseArray
import com.google.protobuf.MessageLite
import com.norvivex.flex.R
import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.features.FeatureHelper
import com.norvivex.flex.features.history_list.model.HistoryEntry
import com.norvivex.flex.features.history_list.presenter.HistoryListPresenter
import com.norvivex.flex.features.history_list.repository.HistoryRepoImpl
import com.norvivex.flex.features.history_list.repository.ResultState
import com.norvivex.flex.features.history_list.repository.interaces.HistoryDAO
import com.norvivex.flex.features.history_list.repository.interaces.HistoryRepo
import com.norvivex.flex.features.uaj.UserActionJournalFeature
import com.norvivex.flex.service.PacketDataStream
import com.norvivex.flex.service.NorvivexProtocol
import com.norvivex.flex.service.audio.AudioObject
import com.norvivex.flex.service.audio.PlaybackCallback
import com.norvivex.flex.service.managers.audio.NorvivexAudioManager
import com.norvivex.flex.service.managers.feature.FeatureManager
import com.norvivex.flex.service.managers.user.UserManager
import com.norvivex.flex.service.model.Channel
import com.norvivex.flex.service.model.HistoryEvent
import com.norvivex.flex.service.model.HistoryEvent.EventStatus
import com.norvivex.flex.service.model.HistoryEvent.EventStatus.INCOMING_ANSWERED
import com.norvivex.flex.service.model.HistoryEvent.EventStatus.INCOMING_MISSED
import com.norvivex.flex.service.model.HistoryEvent.EventStatus.OUTGOING_ANSWERED
import com.norvivex.flex.service.model.HistoryEvent.EventStatus.OUTGOING_UNANSWERED
import com.norvivex.flex.service.model.HistoryEvent.EventType.GROUP_CALL
import com.norvivex.flex.service.model.HistoryEvent.EventType.INDIVIDUAL_CALL
import com.norvivex.flex.utils.CrashSilentHandler
import com.norvivex.flex.utils.HashUtils
import com.norvivex.flex.utils.runOnMainThread
import com.norvivex.recorder.retrofit.RecorderApi
import io.reactivex.disposables.CompositeDisposable
import java.io.IOException

/**
 * mGetChannel supplies the channel name for group events and mUserManager resolves sender and
 * recipient ids. The remaining constructor arguments (server, port, cache directory, string
 * lookup, timeout, feature helpers, canListenChannel) are only forwarded to the repository or
 * presenter built in init.
 */
class HistoryManagerImpl(
        val mObserver: IHistoryObserver,
        val mGetChannel: (channelId: Int) -> Channel?,
        val mUserManager: UserManager,
        private val mAudioManager: NorvivexAudioManager,
        recorderApi: RecorderApi?,
        historyDAO: HistoryDAO,
        port: Int,
        server: String,
        stringByRes: (stringId: Int) -> String,
        cacheDir: String,
        featureManager: FeatureManager,
        uajFeatureHelper: FeatureHelper<UserActionJournalFeature>,
        canListenChannel: ((Int) -> Boolean),
        requestTimeout: Long
) : HistoryManager {

    /**
     * Holds the last event set by handleTAMessage, or the copy made by playAudio. processData and
     * seekToPosition read it to set play and seek positions.
     */
    override var historyEvent: HistoryEvent? = null

    /**
     * Initial capacity comes from the current user's maxListLen. handleTAMessage looks events up
     * here by msgId and reuses a found event instead of building a new one.
     */
    val mHistoryMessages = SparseArray<HistoryEvent>(mUserManager.currentUser.maxListLen)

    /**
     * CompositeDisposable.clear disposes pending downloads but leaves the container usable, so a
     * later downloadAndPlay can add to it again.
     */
    override fun stop() {
        disposable.clear()
        presenter.onStop()
    }

    override fun getHandledMessageTypes(): Set<NorvivexProtocol.MessageType> = setOf(NorvivexProtocol.MessageType.TAMessage, NorvivexProtocol.MessageType.TAMessageList)

    override fun handleMessage(type: NorvivexProtocol.MessageType, msg: MessageLite) {}

    private fun handleTAMessage(
            msg: NorvivexProto.TAMessage,
            old: Boolean,
            callLength: Int?
    ) {
        // Only group history, answered or missed individual history, individual messages with a
        // nonzero audio length, and messages carrying an error continue. For example, an
        // IndividualMessage with audioLen 0 and no error returns here.
        if (msg.eventType !== NorvivexProto.TAMessage.Type.GroupHistory
                && msg.eventType !== NorvivexProto.TAMessage.Type.IndividualHistoryAnswerd
                && msg.eventType !== NorvivexProto.TAMessage.Type.IndividualHistoryMissed
                && (msg.eventType !== NorvivexProto.TAMessage.Type.IndividualMessage || !msg.hasAudioLen() || msg.audioLen == 0L)
                && (!msg.hasError())
        ) {
            return
        }

        val user = mUserManager.getUser(msg.senderId)
        val currentUser = mUserManager.getUser(msg.userId)
        val channel = mGetChannel(msg.channelId)

        // A cached event skips construction and goes straight to the error/audio update below.
        var event: HistoryEvent? = mHistoryMessages[msg.msgId]

        if (event == null) {
            when (msg.eventType) {
                NorvivexProto.TAMessage.Type.GroupHistory -> {
                    if (user != null) {
                        // The sender being the current user makes the group call outgoing;
                        // otherwise it is incoming.
                        val status = if (user.isCurrent) EventStatus.OUTGOING_ANSWERED
                        else EventStatus.INCOMING_ANSWERED
                        event = HistoryEvent(
                                user, channel?.name, GROUP_CALL,
                                status, msg.sent || user.isCurrent, msg.channelId
                        )
                        if (msg.hasTitle()) {
                            event.title = msg.title
                        }
                    }
                }
                NorvivexProto.TAMessage.Type.IndividualHistoryAnswerd -> {
                    if (user != null) {
                        // When the current user sent the call, the event is attributed to the
                        // other party (msg.userId) as outgoing. Otherwise it goes to the sender as
                        // incoming, with the caller's old flag in the last argument.
                        if (user.isCurrent) {
                            if (currentUser != null) {
                                event = HistoryEvent(
                                        currentUser, "", INDIVIDUAL_CALL,
                                        OUTGOING_ANSWERED, msg.sent || user.isCurrent
                                )
                            }
                        } else {
                            event = HistoryEvent(
                                    user, "", INDIVIDUAL_CALL, INCOMING_ANSWERED, old
                            )
                        }
                    }
                }
                NorvivexProto.TAMessage.Type.IndividualHistoryMissed -> {
                    // A missed call placed by the current user becomes OUTGOING_UNANSWERED for the
                    // recipient; every other case is recorded as INCOMING_MISSED from the sender.
                    if (user != null && user.isCurrent) {
                        if (currentUser != null) {
                            event = HistoryEvent(
                                    currentUser, "", INDIVIDUAL_CALL,
                                    OUTGOING_UNANSWERED, msg.sent || user.isCurrent
                            )
                        }
                    } else {
                        event = HistoryEvent(
                                user, "", INDIVIDUAL_CALL, INCOMING_MISSED, old
                        )
                    }
                }
                else -> {
                }
            }
            if (event != null) {
                event.setStart(msg.getTimestamp())
                // Duration is the packet count times PACKET_LENGTH; for example, audioLen 50 gives
                // 3000.
                event.setDuration(msg.getAudioLen() * PACKET_LENGTH)
                event.msgId = msg.getMsgId()
            }
        }

        if (event != null) {
            // An error takes precedence over audio. In both branches the play position restarts at
            // 0.
            if (msg.hasError()) {
                event.error = msg.getError().getNumber()
                event.setPlayPosition(0)
            } else if (msg.getAudioCount() > 0) {
                // callLength is the playable length of the entry being played, and it lets the
                // spaced list be padded up to the end of the call.
                event.audio = insertSessionSpacing(msg, callLength)
                event.setPlayPosition(0)
            }
            historyEvent = event
        }
    }

    // Pads gaps between voice packets (and up to the call length) with null entries,
    // one per packet interval; returns the raw packets if any of them is not group voice.
    private fun insertSessionSpacing(
            msg: NorvivexProto.TAMessage,
            callLength: Int?
    ): List<ByteArray?> {
        // Raw packet bytes are copied in message order; this list is returned unchanged if spacing
        // is abandoned.
        val result = ArrayList<ByteArray>()
        val audioCount = msg.getAudioCount()
        for (i in 0 until audioCount) {
            result.add(msg.getAudio(i).packet.toByteArray())
        }

        val spacedPackets = ArrayList<ByteArray?>()

        var expectedTS: Long = 0
        var groupVoIP = true
        for (packet in result) {
            val pds = PacketDataStream(packet)
            // Bits 5–7 of the first byte must equal 4 for every packet. Because of the running
            // "and", one non-matching packet ends the loop and discards the spaced list.
            groupVoIP = groupVoIP and ((pds.next().toInt() shr 5 and 7) == 4)
            if (!groupVoIP)
                break
            // The stream must be advanced past this field before the header fields that
            // getTimestampFromPacket reads in sequence.
            pds.readLong()
            val ts = getTimestampFromPacket(pds)
            // Worked example: the first packet has ts 120 and expectedTS is 0, so two nulls are
            // added (at 0 and 60), then the packet, leaving expectedTS at 180. A next packet with
            // ts 180 gets no nulls.
            while (expectedTS < ts) {
                spacedPackets.add(null)
                expectedTS += PACKET_LENGTH
            }
            spacedPackets.add(packet)
            expectedTS += PACKET_LENGTH
        }

        if (groupVoIP) {
            // Trailing padding: with callLength 300 and expectedTS 180, two nulls are added (180,
            // 240) and expectedTS reaches 300.
            if (callLength != null && callLength > 0) {
                while (expectedTS < callLength) {
                    spacedPackets.add(null)
                    expectedTS += PACKET_LENGTH
                }
            }
            return spacedPackets
        }

        // Reached only when some packet failed the group-voice check.
        return result
    }

    // Reads the packet header and returns its timestamp, or 0 when the header values are not both 1.
    private fun getTimestampFromPacket(pds: PacketDataStream): Long {
        // Each read advances the stream, so the order of these reads must follow the packet layout
        // exactly.
        pds.readLong()
        val extensionSize = pds.readLong()
        if (extensionSize > 0)
            pds.skip(extensionSize.toInt() - 1)
        pds.next()
        val version = pds.readLong().toInt()
        val payloadType = pds.readLong().toInt()
        pds.readLong()
        val timestamp = pds.readLong()
        // A timestamp of 0 places the packet at the very start, so the spacing loop adds no gap
        // before it.
        return if (version != 1 || payloadType != 1) {
            0
        } else timestamp
    }

    @Volatile
    var playItem: HistoryEntry? = null

    override fun playAudio(evt: HistoryEvent) {
        // The current entry is flagged as playing and redrawn on the main thread before playback
        // starts.
        runOnMainThread {
            val playable = presenter.historyEntry?.playable
            playable?.playing = true
            presenter.historyListAdapter.notifyCurrentItemChanged()
        }
        // The audio manager receives a copy, and historyEvent now points to that copy. Callbacks
        // compare the audio object's message id with the entry's callId, so events for a different
        // entry are ignored.
        val event = HistoryEvent(evt)
        historyEvent = event
        mAudioManager.playAudioObject(event, object : PlaybackCallback {
            override fun onStop(ao: AudioObject) {
                val cur = presenter.historyEntry
                var playable = cur?.playable
                if (playable?.callId != ao.getMsgId())
                    playable = null
                if (playable != null) {
                    playable.playPosition = 0
                    playable.playing = false
                    runOnMainThread { presenter.historyListAdapter.notifyCurrentItemChanged() }
                }
            }

            override fun onPlayPositionChanged(ao: AudioObject) {
                val cur = presenter.historyEntry
                var playable = cur?.playable
                if (playable?.callId != ao.getMsgId())
                    playable = null
                if (playable != null) {
                    val audio = evt.audio
                    val audioLen = audio?.size ?: 0
                    // Converts the packet index to the entry's length scale. For example, position
                    // 25 of 100 packets with length 3000 gives 750, and an empty audio list yields
                    // 0. The size comes from evt, the event passed in, not the copy.
                    playable.playPosition = if (audioLen > 0) ao.getPlayPosition() * playable.length / audioLen else 0

                    try {
                        // Failures in the adapter refresh or the observer are only printed, so
                        // later position updates still arrive.
                        runOnMainThread { presenter.historyListAdapter.notifyCurrentItemChanged() }
                        mObserver.onHistoryEventUpdate(evt)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }

            override fun onError(ao: AudioObject) {
                val cur = presenter.historyEntry
                val playable = cur?.playable
                // Only an error on the entry currently shown reaches the presenter.
                if (playable != null && playable.callId == ao.getMsgId()) {
                    presenter.onError()
                }
            }
        })
    }

    override fun stopPlaying() {
        // A local copy keeps the volatile field from changing between the null check and its use.
        val playItem = this.playItem
        if (playItem != null) {
            playItem.playable?.playPosition = 0
            playItem.playable?.playing = false
            runOnMainThread { presenter.historyListAdapter.notifyCurrentItemChanged() }

            mAudioManager.stopPlayingAudio()
        }
        // The field is cleared whether or not anything was playing.
        this.playItem = null

    }

    /**
     * Holds the download subscriptions created by downloadAndPlay; stop() clears them.
     */
    var disposable = CompositeDisposable()

    override val presenter: HistoryListPresenter
    val historyRepo: HistoryRepo

    /**
     * The repository must exist before the presenter, because the presenter takes it as an
     * argument. Both non-initialized properties above must be assigned here.
     */
    init {
        this.historyRepo = HistoryRepoImpl(mUserManager.currentUser.id, recorderApi, historyDAO, uajFeatureHelper,
                this::showAllEmergencyCalls, port, server, stringByRes, this::userNameById, cacheDir, requestTimeout)

        this.presenter = HistoryListPresenter(
                this, historyRepo, mUserManager,
                featureManager, uajFeatureHelper, canListenChannel)
    }

    /**
     * Does nothing when the presenter has no current entry. The downloading and loaded flags
     * bracket the request so the entry can show its state.
     */
    override fun downloadAndPlay() {
        presenter.historyEntry?.let { entry ->
            disposable.add(
                    historyRepo.getCallData(entry, HashUtils.useHash())
                            .doOnSubscribe {
                                entry.playable?.downloading = true
                                entry.playable?.loaded = false
                            }
                            .subscribe({ result ->
                                entry.playable?.downloading = false
                                // A Success result marks the entry loaded and starts playback. An
                                // Error result, like a stream error, notifies the user and passes
                                // the throwable to CrashSilentHandler.
                                if (result is ResultState.Success) {
                                    entry.playable?.loaded = true
                                    processData(result.data)
                                } else if (result is ResultState.Error) {
                                    presenter.notifyUser(R.string.t_history_unable_to_download_file);
                                    CrashSilentHandler(result.throwable)
                                }
                            }, { error ->
                                entry.playable?.downloading = false
                                presenter.notifyUser(R.string.t_history_unable_to_download_file)
                                CrashSilentHandler(error)
                            }))
        }
    }

    /**
     * Parses the message, remembers the current entry as playItem and builds the event with
     * old=false. The saved play position is then scaled from the entry's length to the packet
     * count: playPosition 1500 with length 3000 and 100 packets starts at 50. A missing length
     * defaults to 1 so the division cannot hit zero.
     */
    internal fun processData(data: ByteArray) {
        try {
            val msg: NorvivexProto.TAMessage
            try {
                msg = NorvivexProto.TAMessage.parseFrom(data)
            } catch (e: IOException) {
                e.printStackTrace()
                presenter.historyEntry?.playable?.loaded = false
                presenter.notifyUser(R.string.t_history_unable_to_download_file)
                return
            }

            playItem = presenter.historyEntry
            handleTAMessage(msg, false, playItem?.playable?.length)
            val historyEvent = historyEvent
            if (historyEvent != null) {
                val length = playItem?.playable?.length ?: 1
                val audioLen = historyEvent.audio?.size ?: 0
                val position = (playItem?.playable?.playPosition ?: 0) * audioLen / length
                historyEvent.playPosition = position
                playAudio(historyEvent)
            }
        } catch (e: Exception) {
            // Any failure after parsing also resets loaded and notifies the user, so the entry can
            // be downloaded again.
            e.printStackTrace()
            presenter.historyEntry?.playable?.loaded = false
            presenter.notifyUser(R.string.t_history_unable_to_download_file)
        }
    }

    /**
     * Inverse of the scaling in onPlayPositionChanged: a seek of 750 with length 3000 over 100
     * packets sets seekPosition to 25. With no current event nothing happens.
     */
    override fun seekToPosition(seekPosition: Int) {
        historyEvent?.let {
            val length = presenter.historyEntry?.playable?.length ?: 1
            val audio = it.audio
            it.seekPosition = seekPosition * (audio?.size ?: 0) / length

        }
    }

    /**
     * Passed to the repository as a callback and read from the current user's config each time it
     * is called.
     */
    private fun showAllEmergencyCalls(): Boolean {
        return mUserManager.currentUser.getBooleanConfig("crisis_team_member");
    }

    /**
     * Returns an empty name when the user id is unknown.
     */
    private fun userNameById(userId: Int): String {
        return mUserManager.getUser(userId)?.name ?: ""
    }

    companion object {
        /**
         * Time step per audio packet, shared by the duration calculation and the gap padding in
         * insertSessionSpacing.
         */
        const val PACKET_LENGTH = 60
    }
}
