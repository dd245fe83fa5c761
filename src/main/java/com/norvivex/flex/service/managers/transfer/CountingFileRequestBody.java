package com.norvivex.flex.service.managers.transfer;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.internal.Util;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class CountingFileRequestBody extends RequestBody {

    public static final int            SEGMENT_SIZE = 2048;

    public final InputStream           file;
    public final String                contentType;
    public final long                  length;
    public final ProgressListener      listener;

    public CountingFileRequestBody(final InputStream file, final long length, final String contentType, final ProgressListener listener) {
        this.file = file;
        this.contentType = contentType;
        this.length = length;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        return length;
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(contentType);
    }

    @Override
    public void writeTo(final BufferedSink sink) throws IOException {

        Source source = null;
        try {

            source = Okio.source(file);
            long total = 0;
            long read;

            while ((read = source.read(sink.buffer(), SEGMENT_SIZE)) != -1) {
                total += read;
                sink.flush();

                this.listener.transferred(total);
            }

        } finally {
            Util.closeQuietly(source);
        }
    }

    public interface ProgressListener {
        void transferred(long num);
    }
}
