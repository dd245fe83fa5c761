// Stand-in for the UVC USB camera library (com.serenegiant, a device driver with native code): frame callback.
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
