/*
 * Receives integer status values, registered through INorvivexExternalCamera.setStatusCallback.
 */
package com.norvivex.libcapture;

public interface INorvivexExternalCameraStatusCallback {
    void onStatus(int status);
}
