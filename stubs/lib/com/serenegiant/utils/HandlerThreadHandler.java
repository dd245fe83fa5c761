// Stand-in for the UVC USB camera library's helper (com.serenegiant): a Handler on its own HandlerThread.
package com.serenegiant.utils;

import android.os.Handler;
import android.os.HandlerThread;

public final class HandlerThreadHandler extends Handler {
    private HandlerThreadHandler(HandlerThread thread) {
        super(thread.getLooper());
    }

    public static HandlerThreadHandler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerThreadHandler(thread);
    }
}
