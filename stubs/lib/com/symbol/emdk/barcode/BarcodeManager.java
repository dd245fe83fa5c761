/*
 * Stand-in for the Zebra EMDK's BarcodeManager (see com.symbol.emdk.EMDKManager): one built-in default
 * scanner, always connected.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BarcodeManager {

    public enum ConnectionState { CONNECTED, DISCONNECTED }

    public interface ScannerConnectionListener {
        void onConnectionChange(ScannerInfo scannerInfo, ConnectionState connectionState);
    }

    private final ScannerInfo builtIn = new ScannerInfo("2D Barcode Imager", true);
    private final List<ScannerConnectionListener> listeners = new ArrayList<>();
    private Scanner scanner;

    public void addConnectionListener(ScannerConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeConnectionListener(ScannerConnectionListener listener) {
        listeners.remove(listener);
    }

    public List<ScannerInfo> getSupportedDevicesInfo() {
        return Collections.singletonList(builtIn);
    }

    public Scanner getDevice(ScannerInfo info) {
        if (info != builtIn) return null;
        if (scanner == null) scanner = new Scanner(builtIn);
        return scanner;
    }
}
