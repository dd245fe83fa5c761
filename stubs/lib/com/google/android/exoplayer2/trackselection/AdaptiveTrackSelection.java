// Stand-in for ExoPlayer 2 (not served by any registry here): each live stream has one track per type,
// so there is nothing to adapt between.
package com.google.android.exoplayer2.trackselection;

public final class AdaptiveTrackSelection {
    public static final class Factory implements TrackSelection.Factory {
    }
}
