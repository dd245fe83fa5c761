// Stand-in for the UVC USB camera library (com.serenegiant, a device driver with native code). No UVC device
// can be opened here: open() fails as the library does for a device it cannot use.
package com.serenegiant.usb;

import android.view.Surface;

import java.util.Collections;
import java.util.List;

public class UVCCamera {
    public static final int PIXEL_FORMAT_RGBX = 3;

    private boolean opened;

    public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
        throw new UnsupportedOperationException("open failed: no UVC device");
    }

    public List<Size> getSupportedSizeList() {
        return Collections.emptyList();
    }

    public void setPreviewSize(int width, int height, int frameFormat) {
        if (!opened) throw new IllegalArgumentException("Failed to set preview size: camera not open");
    }

    public void setPreviewDisplay(Surface surface) {
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
    }

    public void startPreview() {
    }

    public void stopPreview() {
    }

    public synchronized void destroy() {
        opened = false;
    }
}
