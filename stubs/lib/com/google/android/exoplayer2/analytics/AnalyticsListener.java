// Stand-in for ExoPlayer 2 (not served by any registry here): player events for analytics.
package com.google.android.exoplayer2.analytics;

import com.google.android.exoplayer2.ExoPlaybackException;

public interface AnalyticsListener {
    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onPlayerError(ExoPlaybackException error);
}
