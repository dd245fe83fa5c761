// Stand-in for the UVC USB camera library (com.serenegiant, a device driver with native code). The monitor
// watches for USB video devices; with no USB host here none is ever attached, so no event reaches the listener.
package com.serenegiant.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class USBMonitor {
    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onDettach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onCancel(UsbDevice device);
    }

    /** The opened connection of one device. */
    public static final class UsbControlBlock {
        private UsbControlBlock() {}
    }

    private final OnDeviceConnectListener listener;
    private boolean registered;
    private boolean destroyed;

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        this.listener = listener;
    }

    public synchronized void register() {
        if (!destroyed) registered = true;
    }

    public synchronized void unregister() {
        registered = false;
    }

    public synchronized void destroy() {
        unregister();
        destroyed = true;
    }

    /** Permission for a device that is not attached is refused. */
    public boolean requestPermission(UsbDevice device) {
        if (registered && listener != null) listener.onCancel(device);
        return true;
    }
}
