// Stand-in for ExoPlayer 2 (not served by any registry here): where an extractor reads from.
package com.google.android.exoplayer2.extractor;

import java.io.IOException;

public interface ExtractorInput {
    /** Reads up to length bytes; returns the count, or C.RESULT_END_OF_INPUT at the end. */
    int read(byte[] target, int offset, int length) throws IOException, InterruptedException;
}
