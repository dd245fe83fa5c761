/*
 * Stand-in for AltBeacon's BeaconManager (not served by Maven Central). Binding connects the consumer at
 * once (no separate service); ranging runs a Bluetooth LE scan and, each cycle (scan period plus the period
 * between scans), hands the range notifiers the beacons parsed from the advertisements seen in the region.
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
    private static BeaconManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BeaconParser> beaconParsers = new CopyOnWriteArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new CopyOnWriteArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final Map<Region, Map<String, Beacon>> ranged = new LinkedHashMap<>();
    private long foregroundScanPeriod = 1100, foregroundBetweenScanPeriod = 0;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            if (record == null) return;
            SparseArray<byte[]> data = record.getManufacturerSpecificData();
            for (int i = 0; i < data.size(); i++) {
                byte[] payload = data.valueAt(i);
                byte[] full = new byte[payload.length + 2];
                full[0] = (byte) (data.keyAt(i) & 0xff);
                full[1] = (byte) ((data.keyAt(i) >> 8) & 0xff);
                System.arraycopy(payload, 0, full, 2, payload.length);
                for (BeaconParser parser : beaconParsers) {
                    Beacon beacon = parser.fromManufacturerData(full, result.getRssi());
                    if (beacon == null) continue;
                    synchronized (ranged) {
                        for (Map.Entry<Region, Map<String, Beacon>> r : ranged.entrySet()) {
                            if (r.getKey().matchesBeacon(beacon)) r.getValue().put(beacon.getIdentifiers().toString(), beacon);
                        }
                    }
                    break;
                }
            }
        }
    };

    private final Runnable cycle = new Runnable() {
        @Override
        public void run() {
            List<Map.Entry<Region, Collection<Beacon>>> seen = new ArrayList<>();
            synchronized (ranged) {
                if (ranged.isEmpty()) return;
                for (Map.Entry<Region, Map<String, Beacon>> r : ranged.entrySet()) {
                    seen.add(new java.util.AbstractMap.SimpleEntry<Region, Collection<Beacon>>(r.getKey(), new ArrayList<>(r.getValue().values())));
                    r.getValue().clear();
                }
            }
            for (Map.Entry<Region, Collection<Beacon>> r : seen) {
                for (RangeNotifier n : rangeNotifiers) n.didRangeBeaconsInRegion(r.getValue(), r.getKey());
            }
            handler.postDelayed(this, foregroundScanPeriod + foregroundBetweenScanPeriod);
        }
    };

    private BeaconManager(Context context) { this.context = context.getApplicationContext(); }

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) instance = new BeaconManager(context);
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() { return beaconParsers; }

    public void setForegroundScanPeriod(long ms) { foregroundScanPeriod = ms; }

    public long getForegroundBetweenScanPeriod() { return foregroundBetweenScanPeriod; }

    public void setForegroundBetweenScanPeriod(long ms) { foregroundBetweenScanPeriod = ms; }

    private BluetoothAdapter adapter() {
        BluetoothManager m = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    /** Whether Bluetooth is on; throws when the device has no Bluetooth LE. */
    public boolean checkAvailability() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter() == null) {
            throw new BleNotAvailableException("Bluetooth LE not supported by this device");
        }
        return adapter().isEnabled();
    }

    public void bind(final BeaconConsumer consumer) {
        synchronized (consumers) {
            if (consumers.contains(consumer)) return;
            consumers.add(consumer);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (consumers) {
                    if (!consumers.contains(consumer)) return;
                }
                consumer.onBeaconServiceConnect();
            }
        });
    }

    public void unbind(BeaconConsumer consumer) {
        boolean last;
        synchronized (consumers) {
            consumers.remove(consumer);
            last = consumers.isEmpty();
        }
        if (last) stopScanning();
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        if (!rangeNotifiers.contains(notifier)) rangeNotifiers.add(notifier);
    }

    public void removeRangeNotifier(RangeNotifier notifier) { rangeNotifiers.remove(notifier); }

    public void removeAllRangeNotifiers() { rangeNotifiers.clear(); }

    public void startRangingBeaconsInRegion(Region region) {
        boolean first;
        synchronized (ranged) {
            first = ranged.isEmpty();
            ranged.put(region, new LinkedHashMap<String, Beacon>());
        }
        if (!first) return;
        BluetoothAdapter a = adapter();
        scanner = a == null ? null : a.getBluetoothLeScanner();
        if (scanner != null) scanner.startScan(scanCallback);
        handler.postDelayed(cycle, foregroundScanPeriod);
    }

    public void stopRangingBeaconsInRegion(Region region) {
        boolean none;
        synchronized (ranged) {
            ranged.remove(region);
            none = ranged.isEmpty();
        }
        if (none) stopScanning();
    }

    private void stopScanning() {
        synchronized (ranged) {
            ranged.clear();
        }
        handler.removeCallbacks(cycle);
        if (scanner != null) scanner.stopScan(scanCallback);
        scanner = null;
    }
}
