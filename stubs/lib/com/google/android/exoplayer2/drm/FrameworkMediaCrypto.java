// Stand-in for ExoPlayer 2 (not served by any registry here): DRM is not used (the app passes null).
package com.google.android.exoplayer2.drm;

public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {}
}
