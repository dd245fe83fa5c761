// Stand-in for ExoPlayer 2 (not served by any registry here): receives one track's samples.
package com.google.android.exoplayer2.extractor;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.ParsableByteArray;

public interface TrackOutput {
    void format(Format format);

    /** Consumes length bytes of sample data from data. */
    void sampleData(ParsableByteArray data, int length);

    /** Ends a sample: its last size bytes of data, offset bytes before the end. */
    void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData);
}
