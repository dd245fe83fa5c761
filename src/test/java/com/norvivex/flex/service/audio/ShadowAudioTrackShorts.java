package com.norvivex.flex.service.audio;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Robolectric's AudioTrack hands the bytes written to its audio data listeners, but not the 16-bit samples the
 * app writes (AudioTrackPool: write(short[], ...)): those reach the listeners here as little-endian PCM bytes.
 * Registered for every test in robolectric.properties (one sandbox for all).
 */
@Implements(AudioTrack.class)
public class ShadowAudioTrackShorts extends ShadowAudioTrack {
    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format,
                                     boolean isBlocking) {
        ByteBuffer b = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        int n = native_write_byte(b.array(), 0, b.capacity(), format, isBlocking);
        return n < 0 ? n : n / 2;
    }
}
