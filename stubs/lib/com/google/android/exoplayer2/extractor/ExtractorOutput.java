// Stand-in for ExoPlayer 2 (not served by any registry here): receives an extractor's tracks.
package com.google.android.exoplayer2.extractor;

public interface ExtractorOutput {
    TrackOutput track(int id, int type);

    void endTracks();

    void seekMap(SeekMap seekMap);
}
