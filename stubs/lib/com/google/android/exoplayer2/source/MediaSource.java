// Stand-in for ExoPlayer 2 (not served by any registry here): what the player loads media from.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.extractor.ExtractorOutput;

import java.io.IOException;

public interface MediaSource {
    /** Opens the source and creates its tracks on output. */
    void prepareSource(ExtractorOutput output) throws IOException;

    /** Loads the next piece of media into the tracks; false once the source has ended. */
    boolean continueLoading() throws IOException, InterruptedException;

    void releaseSource();
}
