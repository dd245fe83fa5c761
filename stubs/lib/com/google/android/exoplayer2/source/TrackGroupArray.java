// Stand-in for ExoPlayer 2 (not served by any registry here): the tracks of one renderer or source.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

public final class TrackGroupArray {
    public final int length;
    private final Format[] formats;

    public TrackGroupArray(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format get(int index) {
        return formats[index];
    }
}
