// Stand-in for ExoPlayer 2 RTP fork (not served by any registry here): gives a track its ids.
package com.google.android.exoplayer2.util;

public final class TrackIdGenerator {
    private final int firstId;
    private int trackId = -1;

    public TrackIdGenerator(int firstId) {
        this.firstId = firstId;
    }

    public void generateNewId() {
        trackId = trackId == -1 ? firstId : trackId + 1;
    }

    public int getTrackId() {
        return trackId;
    }

    public String getFormatId() {
        return Integer.toString(trackId);
    }
}
