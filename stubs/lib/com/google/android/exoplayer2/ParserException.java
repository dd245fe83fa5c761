// Stand-in for ExoPlayer 2 (not served by any registry here): a malformed-media error.
package com.google.android.exoplayer2;

import java.io.IOException;

public class ParserException extends IOException {
    public ParserException(String message) {
        super(message);
    }
}
