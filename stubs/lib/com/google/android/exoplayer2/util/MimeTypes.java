// Stand-in for ExoPlayer 2 (not served by any registry here): the MIME types the project uses.
package com.google.android.exoplayer2.util;

public final class MimeTypes {
    public static final String VIDEO_H264 = "video/avc";
    public static final String AUDIO_OPUS = "audio/opus";
    public static final String AUDIO_RAW = "audio/raw";

    private MimeTypes() {}
}
