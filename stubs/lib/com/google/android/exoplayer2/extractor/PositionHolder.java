// Stand-in for ExoPlayer 2 (not served by any registry here): a seek position.
package com.google.android.exoplayer2.extractor;

public final class PositionHolder {
    public long position;
}
