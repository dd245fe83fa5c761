/*
 * Declares an audio input that is configured, read as short samples, started and stopped for
 * recording and playing, and queried for its state and flags.
 */
package com.norvivex.flex.service.audio

interface IAudioInput {

    fun getState() : Int
    fun configure(audioSource : Int, sampleRateInHz: Int, channelConfig: Int, audioFormat: Int, bufferSizeInBytes: Int)

    fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int
    fun startRecording()
    fun stopRecording()
    fun startPlaying()
    fun stopPlaying()

    fun isVideoFeatureOn() : Boolean
    fun isAEC():Boolean
}
