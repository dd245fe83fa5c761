/*
 * Keeps a list of AudioTrack objects that share the constructor's parameters, with the first entry
 * as the main track, and binds caller-supplied user IDs to those tracks so several streams can
 * play at once. Per-user writes go through getUserTrack. It reuses a user's binding, gives the
 * first user the main track, grows the list to four tracks for later users, and otherwise takes
 * over the track of a user who has been silent for over two seconds. pause and stop drop every
 * binding, and stop also rebuilds the pool with a fresh main track, while release leaves it empty.
 */
package com.norvivex.flex.service.audio

import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log

class AudioTrackPool (streamType: Int, sampleRateInHz: Int, channelConfig: Int, audioFormat: Int, bufferSizeInBytes: Int, mode: Int){

    private val TAG = "AudioTrackPool"

    private val streamType: Int
    private val sampleRateInHz: Int
    private val channelConfig: Int
    private val audioFormat: Int
    private val mode: Int
    private val bufferSizeInBytes: Int
    /**
     * Computed for 48000 Hz mono 16-bit PCM rather than from the constructor arguments; the
     * per-user write compares buffered bytes against it before starting playback.
     */
    val minBufferSize: Int

    /**
     * Upper bound on pooled tracks; getUserTrack grows the list to this size as soon as a second
     * user needs a track.
     */
    private var MAX_STREAMS_AT_ONCE = 4

    private val audioTracks = ArrayList<AudioTrack>()
    /**
     * Each track is bound to at most one user, because a new binding takes the main track only
     * when this map is empty and otherwise takes an unbound or reclaimed track.
     */
    private val userTracks = HashMap<Int, UserTrack>()

    /**
     * buffered counts shorts written since binding, pts is the wall-clock time of the last write
     * in milliseconds, and isPlay records whether play() has been called on at.
     */
    inner class UserTrack(var buffered: Int, var pts: Long, var isPlay: Boolean, val at: AudioTrack?) {
    }

    init {
        this.streamType = streamType
        this.sampleRateInHz = sampleRateInHz
        this.channelConfig = channelConfig
        this.audioFormat = audioFormat
        this.bufferSizeInBytes = bufferSizeInBytes
        this.mode = mode
        this.minBufferSize = AudioTrack.getMinBufferSize(
            48000, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        allocTracks(1) // main track is always allocated
        Log.d(TAG, "=>init streamType=" + streamType + " minBufferSize=" + this.minBufferSize + " mainTrack=" + getMainTrack()?.audioSessionId)
    }

    private fun getMainTrack() : AudioTrack?{
        return if (audioTracks.isEmpty()) null else audioTracks[0]
    }

    fun getState() : Int{
        // Reports STATE_UNINITIALIZED once release has emptied the pool.
        return getMainTrack()?.state ?: AudioTrack.STATE_UNINITIALIZED
    }

    fun pause(){
        // Only tracks already started by a per-user write are paused; clearing the map means the
        // next write for any user rebinds with buffered 0, so playback resumes only after the
        // threshold is crossed again.
        val users2pause = userTracks.filterValues { it.isPlay }
        users2pause.values.map { it.at }.filter { it?.state != AudioTrack.STATE_UNINITIALIZED }.forEach {
            it?.pause()
            Log.d(TAG, "=pause track=" + it?.audioSessionId)
        }
        userTracks.clear()
    }

    fun play() {
        Log.d(TAG, "=play")
    }

    fun stop() {
        userTracks.clear()
        // Errors from flush or stop are swallowed so every track still reaches freeTracks below.
        val tracks2stop = audioTracks.filter { it.state != AudioTrack.STATE_UNINITIALIZED }
        tracks2stop.forEach {
            try {
                it.flush()
                it.stop()
            }catch (ise: IllegalStateException){
                // ignore it
            }
            Log.d(TAG, "=flash track=" + it.audioSessionId)
        }
        freeTracks()
        // Unlike release, stop leaves the pool usable with a new main track.
        allocTracks(1)
    }

    fun release() {
        freeTracks()
    }

    fun write(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int) : Int {
        var written = 0
        val mainTrack = getMainTrack()
        mainTrack?.let {
            try {
                written = it.write(audioData, offsetInShorts, sizeInShorts)
            }catch (ise: IllegalStateException){
                // ignore it
            }
        }
        return written
    }

    fun write(userId: Int, audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int) : Int {
        var written = 0
        val userTrack = getUserTrack(userId)
        userTrack?.let {
            // buffered and pts are updated before the write, so they change even if the write
            // throws or accepts fewer shorts.
            it.buffered += sizeInShorts
            it.pts = System.currentTimeMillis()
            try {
                written = it.at?.write(audioData, offsetInShorts, sizeInShorts) ?: 0
            }catch (ise: IllegalStateException){
                // Returns 0, since written is still unset, and skips the play check.
                return written
            }
            // Playback is held back until enough data is queued. For example, with minBufferSize
            // 3840 and 960-short writes, play starts on the third write (2880 shorts = 5760 bytes > 3840).
            if (!it.isPlay && (it.buffered * 2 > minBufferSize)) {
                it.isPlay = true
                it.at?.play()
                Log.d(TAG, "=play user=" + userId + " track=" + it.at?.audioSessionId)
            }
        }
        return written
    }

    private fun allocTracks(amount : Int){
        // Tops the list up to amount tracks in total, for example amount 4 with one existing track
        // creates three; zero or a negative difference creates none.
        val amount2alloc = amount - audioTracks.size
        for (i in 0 until amount2alloc) {
            val track = AudioTrack(
                streamType, sampleRateInHz, channelConfig, audioFormat,
                bufferSizeInBytes, mode
            )
            audioTracks.add(track)
        }
        Log.d(TAG, "=allocTracks streamType=" + streamType + " audioTracks.size=" + audioTracks.size)
    }

    private fun freeTracks(){
        userTracks.clear()
        audioTracks.forEach {
            it.release()
        }
        audioTracks.clear()
        Log.d(TAG, "<=freeTracks streamType=" + streamType)
    }

    private fun getUserTrack(userId: Int): UserTrack? {
        if (userTracks[userId] != null) {
            return userTracks[userId]
        }

        var track2use : AudioTrack? = null
        // The first user bound gets the main track, which is null after release.
        if (userTracks.isEmpty()){
            track2use = getMainTrack()
        } else {
            val tracks2alloc = MAX_STREAMS_AT_ONCE - audioTracks.size
            if (tracks2alloc > 0) {
                allocTracks(MAX_STREAMS_AT_ONCE)
            }

            val nowTime = System.currentTimeMillis()
            // Prefer a track no user holds; failing that, evict the first user whose last write is
            // over 2000 ms old and reuse its track as it is, without flushing.
            track2use = audioTracks.firstOrNull{ caTrack-> // free track
                 userTracks.values.none{ uTrack->
                     uTrack.at == caTrack
                 }
            } ?: userTracks.entries.firstOrNull {tt->
                Math.abs(nowTime - tt.value.pts) > 2_000
            }?.let { stale ->
                val staleTrack = stale.value.at
                userTracks.remove(stale.key)
                staleTrack
            }
        }
        // Reached when all four tracks are bound and every user wrote within the last two seconds;
        // the caller's write then returns 0.
        if (track2use == null) {
            Log.d(TAG, "<=getUserTrack user=" + userId + " WARN no free track")
            return null
        }

        val newUserTrack = UserTrack(0, 0, false, track2use)
        userTracks[userId] = newUserTrack
        Log.d(TAG, "=getUserTrack user=" + userId + " track=" + newUserTrack.at?.audioSessionId)
        return newUserTrack
    }
}
