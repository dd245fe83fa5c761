// Stand-in for ExoPlayer 2 (not served by any registry here): the controller's visibility listener.
package com.google.android.exoplayer2.ui;

public final class PlayerControlView {
    private PlayerControlView() {}

    public interface VisibilityListener {
        void onVisibilityChange(int visibility);
    }
}
