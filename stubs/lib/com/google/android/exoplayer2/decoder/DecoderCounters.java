// Stand-in for ExoPlayer 2 (not served by any registry here): how many samples a renderer took.
package com.google.android.exoplayer2.decoder;

public final class DecoderCounters {
    public volatile int renderedOutputBufferCount;
    public volatile int skippedOutputBufferCount;
}
