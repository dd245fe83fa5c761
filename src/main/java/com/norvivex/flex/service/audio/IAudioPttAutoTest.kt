package com.norvivex.flex.service.audio

interface IAudioPttAutoTest {
    fun isStarted(): Boolean
    /**
     * Fills audioData from offsetInShorts with up to sizeInShorts samples.
     */
    fun read(audioData: ShortArray?, offsetInShorts: Int, sizeInShorts: Int): Int
}
