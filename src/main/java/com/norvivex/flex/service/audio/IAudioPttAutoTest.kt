package com.norvivex.flex.service.audio

interface IAudioPttAutoTest {
    fun isStarted(): Boolean
    /**
     * Fills audioData from offsetInShorts with up to sizeInShorts samples.
     * Offset and size are counted in shorts, as in IAudioInput.read.
     */
    fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int
}
