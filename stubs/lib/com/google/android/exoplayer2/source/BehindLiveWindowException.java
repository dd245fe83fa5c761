// Stand-in for ExoPlayer 2 (not served by any registry here): playback fell behind a live stream.
package com.google.android.exoplayer2.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
}
