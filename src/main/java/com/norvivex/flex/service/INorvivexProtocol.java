/*
 * Contract to start playback of an audio history object with a callback, and to stop it.
 */
package com.norvivex.flex.service;

import com.norvivex.flex.service.audio.AudioObject;
import com.norvivex.flex.service.audio.PlaybackCallback;

public interface INorvivexProtocol {

    void playHistory(AudioObject object, PlaybackCallback callback);

    void playStopHistory();
}
