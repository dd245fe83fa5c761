// Stand-in for ExoPlayer 2 (not served by any registry here): shows the player's state, formats and
// sample counts in a TextView, refreshed every second while started.
package com.google.android.exoplayer2.ui;

import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;

public class DebugTextViewHelper implements Runnable {
    private static final int REFRESH_INTERVAL_MS = 1000;

    private final SimpleExoPlayer player;
    private final TextView textView;
    private boolean started;

    public DebugTextViewHelper(SimpleExoPlayer player, TextView textView) {
        this.player = player;
        this.textView = textView;
    }

    public final void start() {
        if (started) return;
        started = true;
        run();
    }

    public final void stop() {
        if (!started) return;
        started = false;
        textView.removeCallbacks(this);
    }

    @Override
    public final void run() {
        textView.setText("playWhenReady:" + player.getPlayWhenReady()
                + " playbackState:" + player.getPlaybackState()
                + "\nvideo:" + player.getVideoFormat() + " rendered:" + player.getVideoDecoderCounters().renderedOutputBufferCount
                + "\naudio:" + player.getAudioFormat() + " rendered:" + player.getAudioDecoderCounters().renderedOutputBufferCount);
        textView.removeCallbacks(this);
        textView.postDelayed(this, REFRESH_INTERVAL_MS);
    }
}
