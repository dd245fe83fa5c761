// Stand-in for ExoPlayer 2 (not served by any registry here): maps a source's tracks to the renderers.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

public abstract class TrackSelector {
    /** Called by the player when the source's tracks are known. */
    public abstract void onTracks(int[] rendererTypes, Format[] formats, int[] trackTypes);

    /** Whether the player may hand samples to this renderer. */
    public abstract boolean isRendererEnabled(int rendererIndex);
}
