// Stand-in for ExoPlayer 2 (not served by any registry here): the format of a track.
package com.google.android.exoplayer2;

import java.util.List;

public final class Format {
    public static final int NO_VALUE = -1;

    public final String id;
    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;
    public final int pcmEncoding;
    public final List<byte[]> initializationData;

    private Format(String id, String sampleMimeType, int width, int height, int channelCount,
                   int sampleRate, int pcmEncoding, List<byte[]> initializationData) {
        this.id = id;
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.pcmEncoding = pcmEncoding;
        this.initializationData = initializationData;
    }

    public static Format createAudioSampleFormat(String id, String sampleMimeType, String codecs,
            int bitrate, int maxInputSize, int channelCount, int sampleRate, int pcmEncoding,
            List<byte[]> initializationData, Object drmInitData, int selectionFlags, String language) {
        return new Format(id, sampleMimeType, NO_VALUE, NO_VALUE, channelCount, sampleRate,
                pcmEncoding, initializationData);
    }

    public static Format createVideoSampleFormat(String id, String sampleMimeType, int width,
            int height, List<byte[]> initializationData) {
        return new Format(id, sampleMimeType, width, height, NO_VALUE, NO_VALUE, NO_VALUE,
                initializationData);
    }

    @Override
    public String toString() {
        return sampleMimeType + (width != NO_VALUE ? "(" + width + "x" + height + ")" : "")
                + (sampleRate != NO_VALUE ? "(" + sampleRate + "Hz/" + channelCount + "ch)" : "");
    }
}
