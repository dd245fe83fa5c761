// Stand-in for ExoPlayer 2 (not served by any registry here): re-prepares playback after an error.
package com.google.android.exoplayer2;

public interface PlaybackPreparer {
    void preparePlayback();
}
