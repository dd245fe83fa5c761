// Stand-in for ExoPlayer 2 (not served by any registry here). It loads the media source on its own thread,
// maps the source's tracks to the renderers through the track selector and hands each sample to its
// renderer, which counts it and renders nothing. Events reach the listeners on the creating thread's looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.util.ParsableByteArray;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {
    private final int[] rendererTypes;
    private final TrackSelector trackSelector;
    private final Handler eventHandler;
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final Format[] rendererFormats;
    private final DecoderCounters[] counters;

    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f);
    private AudioAttributes audioAttributes = new AudioAttributes.Builder().build();
    private float volume = 1f;
    private volatile int playbackState = STATE_IDLE;
    private MediaSource mediaSource;
    private Loader loader;

    SimpleExoPlayer(RenderersFactory renderersFactory, TrackSelector trackSelector) {
        this.rendererTypes = renderersFactory.getRendererTypes();
        this.trackSelector = trackSelector;
        Looper looper = Looper.myLooper();
        this.eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
        rendererFormats = new Format[rendererTypes.length];
        counters = new DecoderCounters[rendererTypes.length];
        for (int i = 0; i < counters.length; i++) counters[i] = new DecoderCounters();
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public PlaybackParameters getPlaybackParameters() {
        return playbackParameters;
    }

    public void setPlaybackParameters(PlaybackParameters playbackParameters) {
        this.playbackParameters = playbackParameters;
    }

    public AudioAttributes getAudioAttributes() {
        return audioAttributes;
    }

    public void setAudioAttributes(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public int getRendererType(int index) {
        return rendererTypes[index];
    }

    public Format getVideoFormat() {
        return formatOf(C.TRACK_TYPE_VIDEO);
    }

    public Format getAudioFormat() {
        return formatOf(C.TRACK_TYPE_AUDIO);
    }

    public DecoderCounters getVideoDecoderCounters() {
        return countersOf(C.TRACK_TYPE_VIDEO);
    }

    public DecoderCounters getAudioDecoderCounters() {
        return countersOf(C.TRACK_TYPE_AUDIO);
    }

    private Format formatOf(int type) {
        int r = rendererOf(type);
        return r < 0 ? null : rendererFormats[r];
    }

    private DecoderCounters countersOf(int type) {
        int r = rendererOf(type);
        return r < 0 ? null : counters[r];
    }

    private int rendererOf(int type) {
        for (int i = 0; i < rendererTypes.length; i++) {
            if (rendererTypes[i] == type) return i;
        }
        return -1;
    }

    /** Starts loading mediaSource; a load already running is stopped first. */
    public synchronized void prepareAsync(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        Loader previous = stopLoader();
        this.mediaSource = mediaSource;
        loader = new Loader(mediaSource, previous);
        loader.start();
    }

    /** Prepares the last source again after it ended or failed. */
    public synchronized void retry() {
        if (mediaSource != null && (playbackState == STATE_IDLE || playbackState == STATE_ENDED)) {
            prepareAsync(mediaSource, false, false);
        }
    }

    public synchronized void release() {
        stopLoader();
        mediaSource = null;
        listeners.clear();
        analyticsListeners.clear();
        eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Cancels the load. As ExoPlayer's loader, the caller does not wait for it: the loader thread releases its source
     * once its pending read returns (a read of the app's socket returns at the next datagram).
     */
    private Loader stopLoader() {
        Loader old = loader;
        loader = null;
        if (old != null) {
            old.canceled = true;
            old.interrupt();
        }
        return old;
    }

    private void setState(int state) {
        if (playbackState == state) return;
        playbackState = state;
        final boolean ready = playWhenReady;
        eventHandler.post(() -> {
            for (EventListener l : listeners) l.onPlayerStateChanged(ready, state);
            for (AnalyticsListener l : analyticsListeners) l.onPlayerStateChanged(ready, state);
        });
    }

    private final class Loader extends Thread implements ExtractorOutput {
        final MediaSource source;
        volatile boolean canceled;
        final List<Track> tracks = new ArrayList<>();

        final Loader previous;

        Loader(MediaSource source, Loader previous) {
            super("ExoPlayer:Loader");
            this.source = source;
            this.previous = previous;
        }

        @Override
        public void run() {
            try {
                if (previous != null) previous.join(); // the same source may be prepared again once released
            } catch (InterruptedException e) {
                return;
            }
            setState(STATE_BUFFERING);
            try {
                source.prepareSource(this);
                while (!canceled && source.continueLoading()) {
                    // each call hands the next piece of media to the tracks
                }
                if (!canceled) {
                    source.releaseSource();
                    setState(STATE_ENDED);
                }
            } catch (IOException e) {
                if (!canceled) fail(ExoPlaybackException.createForSource(e));
            } catch (RuntimeException e) {
                if (!canceled) fail(ExoPlaybackException.createForUnexpected(e));
            } catch (InterruptedException e) {
                // released
            }
            if (canceled) source.releaseSource();
        }

        private void fail(ExoPlaybackException error) {
            source.releaseSource();
            eventHandler.post(() -> {
                for (EventListener l : listeners) l.onPlayerError(error);
                for (AnalyticsListener l : analyticsListeners) l.onPlayerError(error);
            });
            setState(STATE_IDLE);
        }

        @Override
        public TrackOutput track(int id, int type) {
            Track track = new Track(type);
            tracks.add(track);
            return track;
        }

        @Override
        public void endTracks() {
            Format[] formats = new Format[tracks.size()];
            int[] types = new int[tracks.size()];
            for (int i = 0; i < formats.length; i++) {
                formats[i] = tracks.get(i).format;
                types[i] = tracks.get(i).type;
            }
            trackSelector.onTracks(rendererTypes, formats, types);
            eventHandler.post(() -> {
                for (EventListener l : listeners) {
                    l.onTracksChanged(new TrackGroupArray(formats), new TrackSelectionArray(rendererTypes.length));
                }
            });
        }

        @Override
        public void seekMap(SeekMap seekMap) {
        }
    }

    /** One track of the source; its samples go to the first renderer of its type. */
    private final class Track implements TrackOutput {
        final int type;
        final int renderer;
        Format format;

        Track(int type) {
            this.type = type;
            this.renderer = rendererOf(type);
        }

        @Override
        public void format(Format format) {
            this.format = format;
            if (renderer >= 0) rendererFormats[renderer] = format;
        }

        @Override
        public void sampleData(ParsableByteArray data, int length) {
            data.skipBytes(length);
        }

        @Override
        public void sampleMetadata(long timeUs, int flags, int size, int offset, Object cryptoData) {
            if (renderer < 0) return;
            if (trackSelector.isRendererEnabled(renderer)) {
                counters[renderer].renderedOutputBufferCount++;
                setState(STATE_READY);
            } else {
                counters[renderer].skippedOutputBufferCount++;
            }
        }
    }
}
