/*
 * Holds license error audio as a list of raw packets, with a settable play position, for the audio
 * manager to play. Message id, seek position and error state are fixed values, and their setters
 * do nothing.
 */
package com.norvivex.flex.features.license_check

import com.norvivex.flex.NorvivexProto
import com.norvivex.flex.service.audio.AudioObject

class LicenseErrorAudioMessage : AudioObject {

    private var audioData: List<ByteArray>? = null
    private var playPositionValue: Int = 0

    override fun replaceAudio(audio: List<ByteArray>?) {
        audioData = audio
    }

    override fun setPlayPosition(playPosition: Int) {
        playPositionValue = playPosition
    }

    override fun getPlayPosition(): Int = playPositionValue

    override fun setError(number: Int) {}

    override fun deleteAudio() {
        audioData = null
    }

    override fun getMsgId(): Int = -1

    override fun getSeekPosition(): Int = 0

    override fun setSeekPosition(seekPosition: Int) {}

    override fun isError(): Boolean = false

    /**
     * Returns a new mutable copy of the list, though the byte arrays inside are shared, or an
     * empty list when no audio is held.
     */
    override fun getAudio(): MutableList<ByteArray> {
        return audioData?.toMutableList() ?: ArrayList()
    }

    override fun setAudio(msg: NorvivexProto.TAMessage?) {
        if (msg == null) {
            audioData = null
            return
        }
        // Copies each audio entry's packet bytes in order; for example, a message with three audio
        // entries yields a list of three arrays.
        val list = ArrayList<ByteArray>(msg.audioCount)
        for (i in 0 until msg.audioCount) {
            val audioPacket = msg.getAudio(i)
            val packet = audioPacket.packet.toByteArray()
            list.add(packet)
        }
        audioData = list
    }
}
