/*
 * Declares a manager lifecycle, start and stop, along with per-channel operations to start
 * listening, start muted listening and stop listening.
 */
package com.norvivex.flex.features.multilisten;

import android.content.Context;

public interface IMultiListenManager {
    void start(Context context);
    void stop();
    void listenStart(int channelId);
    void listenStartMuted(int channelId);
    void listenStop(int channelId);
}
