/*
 * Contract for an external camera: open/close, preview onto a Surface at a size and frame rate,
 * still capture via Camera.PictureCallback, and status reports through a callback.
 */
package com.norvivex.libcapture;

import android.hardware.Camera;
import android.view.Surface;

public interface INorvivexExternalCamera {
    void setStatusCallback(INorvivexExternalCameraStatusCallback cb);

    boolean isConnected();

    void open();

    void close();

    void startPreview();

    void stopPreview();

    void setPreviewDisplay(Surface surface);

    void setPreviewSize(int width, int height, int fps);

    void takePicture(Camera.PictureCallback imagePostback);
}
