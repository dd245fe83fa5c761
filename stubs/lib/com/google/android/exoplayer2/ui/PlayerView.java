// Stand-in for ExoPlayer 2 (not served by any registry here): the view a player shows in. It keeps the
// player and the settings the app gives it, and renders nothing.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

public class PlayerView extends FrameLayout {
    public static final int RESIZE_MODE_FIT = 0;

    private Player player;
    private PlayerControlView.VisibilityListener controllerVisibilityListener;
    private ErrorMessageProvider<? super ExoPlaybackException> errorMessageProvider;
    private PlaybackPreparer playbackPreparer;
    private boolean controllerAutoShow = true;
    private boolean useController = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public void setControllerVisibilityListener(PlayerControlView.VisibilityListener listener) {
        this.controllerVisibilityListener = listener;
    }

    public void setErrorMessageProvider(ErrorMessageProvider<? super ExoPlaybackException> provider) {
        this.errorMessageProvider = provider;
    }

    public void setPlaybackPreparer(PlaybackPreparer playbackPreparer) {
        this.playbackPreparer = playbackPreparer;
    }

    public boolean getControllerAutoShow() {
        return controllerAutoShow;
    }

    public void setControllerAutoShow(boolean controllerAutoShow) {
        this.controllerAutoShow = controllerAutoShow;
    }

    public boolean getUseController() {
        return useController;
    }

    public void setUseController(boolean useController) {
        this.useController = useController;
    }

    public int getResizeMode() {
        return RESIZE_MODE_FIT;
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
