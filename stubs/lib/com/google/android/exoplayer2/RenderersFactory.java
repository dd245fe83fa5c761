// Stand-in for ExoPlayer 2 (not served by any registry here): what builds a player's renderers.
package com.google.android.exoplayer2;

public interface RenderersFactory {
    /** The track type of each renderer, in renderer order. */
    int[] getRendererTypes();
}
