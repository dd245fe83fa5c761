// Stand-in for ExoPlayer 2 (not served by any registry here): audio usage and content type.
package com.google.android.exoplayer2.audio;

public final class AudioAttributes {
    public final int contentType;
    public final int usage;

    private AudioAttributes(int contentType, int usage) {
        this.contentType = contentType;
        this.usage = usage;
    }

    public static final class Builder {
        private int contentType;
        private int usage = 1;

        public Builder setContentType(int contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setUsage(int usage) {
            this.usage = usage;
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(contentType, usage);
        }
    }
}
