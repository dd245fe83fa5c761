package com.norvivex.flex.service.audio

interface IAudioPttAutoTest {

    fun isStarted() : Boolean

    /**
     * Offset and size are counted in shorts, as in IAudioInput.read.
     */
    fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int
}
