package com.norvivex.flex.service.audio;

/**
 * Receives playback notifications for an {@link AudioObject}.
 */
public interface PlaybackCallback {

    /**
     * PlayHistoryThread calls this after reaching the end and deleting the audio.
     */
    public void onStop(AudioObject audioObject);

    public void onPlayPositionChanged(AudioObject audioObject);

    /**
     * Called when an encrypted packet's length field or decryption result is invalid.
     */
    public void onError(AudioObject audioObject);
}
