/*
 * Stand-in for the Zebra EMDK's Scanner (see com.symbol.emdk.EMDKManager): the built-in scanner's
 * states. enable() reports IDLE, read() arms it (WAITING for the trigger), cancelRead() and disable()
 * end that. This device has no trigger, so no scan data is ever read.
 */
package com.symbol.emdk.barcode;

import java.util.ArrayList;
import java.util.List;

public class Scanner {

    public enum TriggerType { HARD, SOFT_ONCE, SOFT_ALWAYS }

    public interface DataListener {
        void onData(ScanDataCollection scanDataCollection);
    }

    public interface StatusListener {
        void onStatus(StatusData statusData);
    }

    public TriggerType triggerType = TriggerType.HARD;

    private final ScannerInfo info;
    private final List<DataListener> dataListeners = new ArrayList<>();
    private final List<StatusListener> statusListeners = new ArrayList<>();
    private boolean enabled;
    private boolean reading;

    Scanner(ScannerInfo info) {
        this.info = info;
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
    }

    public void addStatusListener(StatusListener listener) {
        statusListeners.add(listener);
    }

    public void removeStatusListener(StatusListener listener) {
        statusListeners.remove(listener);
    }

    public void enable() throws ScannerException {
        if (enabled) return;
        enabled = true;
        status(StatusData.ScannerStates.IDLE);
    }

    public void disable() throws ScannerException {
        enabled = false;
        reading = false;
        status(StatusData.ScannerStates.DISABLED);
    }

    public void read() throws ScannerException {
        if (!enabled) throw new ScannerException("scanner is not enabled");
        if (reading) return;
        reading = true;
        status(StatusData.ScannerStates.WAITING);
    }

    public void cancelRead() throws ScannerException {
        reading = false;
    }

    public void release() throws ScannerException {
        enabled = false;
        reading = false;
        dataListeners.clear();
        statusListeners.clear();
    }

    private void status(StatusData.ScannerStates state) {
        for (StatusListener l : new ArrayList<>(statusListeners)) {
            l.onStatus(new StatusData(state, info.getFriendlyName()));
        }
    }
}
