/*
 * Collects Bluetooth LE scan samples on Android and reports the latest signal strength for each
 * device address. doInitialize reads a name prefix and a tracking flag from ConfigManager, gets
 * the adapter through the current activity and registers this object as the scan callback.
 * onLeScan then appends samples to the shared measurements list, and getData prunes and condenses
 * that list into a BLEData sorted by address. The list is guarded by its own lock because the
 * callback writes it and getData reads it. Device configurations are kept separately in a fixed
 * array whose indices serve as ids.
 */
package org.cyvadex.ios.nav.dev.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DriverDeviceConfiguration;
import org.cyvadex.ios.common.os.android.ActivityHolder;
import org.cyvadex.ios.nav.data.BLEData;

public class BLEDriverImplAndroid extends BLEDriverImpl implements BluetoothAdapter.LeScanCallback{

    /**
     * Lookup table filled once by the static initializer; the config keys, defaults, service name,
     * log messages and adapter strings below are taken from it by index.
     */
    public static final String[] strings;

    // decode the obfuscated string table
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", ""};
        // Each character is XORed with a key that repeats every five positions (6, 120, 28, 3,
        // 54), and the resulting string is interned before it replaces the entry.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 6;
                        break;
                    case 1:
                        key = 120;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 3;
                        break;
                    default:
                        key = 54;
                        break;
                }
                chars[pos] = (char) (key ^ chars[pos]);
            }
            encoded[n] = new String(chars).intern();
        }
        strings = encoded;
    }

    /**
     * One scan sample: the device address as a number, the RSSI as a float and the wall-clock time
     * in milliseconds when it arrived.
     */
    public static class MeasurementEntry {
        public final BLEDriverImplAndroid driver;
        public long address;
        public long timestamp;
        public float rssi;


        public MeasurementEntry(BLEDriverImplAndroid driver) {
            this.driver = driver;
        }
    }

    /**
     * Prefix that device names are matched against when address tracking is off; the rest of the
     * name is read as the address.
     */
    public String namePrefix;

    public BluetoothAdapter adapter;
    /**
     * When true, samples are keyed by the hardware address; when false, only devices whose names
     * match the prefix are recorded.
     */
    public boolean trackingEnabled;
    public Context context;

    // maximum age of a measurement in milliseconds
    private final static int STALE_MILLIS = 2000;

    // the most recent scan results, capped at 200 entries
    public final List<MeasurementEntry> measurements = new ArrayList<MeasurementEntry>();

    /**
     * Ten configuration slots; an id is the slot index, so the device count is fixed at ten.
     */
    public final DriverDeviceConfiguration[] devices = new DriverDeviceConfiguration[10];
    /**
     * Number of slots handed out so far; it never decreases, because close only clears a slot.
     */
    public int deviceCount;
    public final long unsetId = -1;

    @Override
    public final boolean doInitialize() {
        // The string table supplies both the config key and its default, so missing settings fall
        // back to fixed values.
        namePrefix = ConfigManager.store.getOrDefault(strings[9], strings[8]);
        trackingEnabled = Boolean.valueOf(ConfigManager.store.getOrDefault(strings[7], strings[3]));
        context = ActivityHolder.getCurrentActivity();
        final BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(strings[4]);

        // Returns false without touching the adapter when the service lookup yields no manager.
        if(bluetoothManager == null) {
            logger.error(strings[5]);
            return false;
        }

        // scanning is only started when Bluetooth is enabled
        adapter = bluetoothManager.getAdapter();

        // The result of startLeScan becomes the result of initialization.
        if (adapter.isEnabled()) {
            return adapter.startLeScan(this);
        } else {
            logger.error(strings[6]);
            return false;
        }
    }

    @Override
    public final int getState(long id) {
        // Every id reports state -1, so checkReady and checkAvailable below always return 0.
        return -1;
    }

    @Override
    public final int getLevel(long id, int index) {
        return -1;
    }

    public final long getInvalidId() {
        return unsetId;
    }

    @Override
    public final long open(String id, final DeviceConfiguration configuration) {
        // Returns the new slot index, or -1 (the same value as unsetId) when the configuration is
        // not a DriverDeviceConfiguration or all ten slots are used.
        if(configuration instanceof DriverDeviceConfiguration) {
            if(deviceCount<devices.length) {
                devices[deviceCount] = (DriverDeviceConfiguration) configuration;
                deviceCount++;
                return deviceCount-1;
            }
        }
        return -1;
    }

    @Override
    public final void close(long id) {
        // cant destroy devices as ids would change
        if(id>=0 && id<(long)deviceCount) {
            devices[(int)id] = null;
        }
    }

    @Override
    public final boolean setDevice(long id, DriverDeviceConfiguration configuration) {
        // Only slots already handed out by open can be replaced, including slots cleared by close.
        if(id>=0 && id<(long)deviceCount) {
            devices[(int)id] = configuration;
            return true;
        }
        return false;
    }

    @Override
    public final void doShutdown() {
        adapter.stopLeScan(this);
    }

    @Override
    public final DeviceAdapterInfo[] getAdapterInfos() {
        return new DeviceAdapterInfo[] {
                new DeviceAdapterInfo(
                        adapterName,
                        strings[2]
                )
        };
    }

    @Override
    public final int isActive(long id) {
        return 1;
    }

    @Override
    public final int checkReady(long id) {
        return getState(id) == 0 ? 1 : 0;
    }

    @Override
    public final int checkAvailable(long id) {
        return getState(id) == 0 ? 1 : 0;
    }

    /**
     * Field initializers run after static initialization, so the table is already filled here.
     */
    public final String adapterName = strings[1];

    @Override
    public final DriverDeviceConfiguration getDevice(long id) {
        if(id<deviceCount) {
            return devices[(int)id];
        }
        return null;
    }

    @Override
    public final BLEData getData(long id) {
        // The id is not used; every caller gets the same snapshot of all recently seen addresses.
        if(isInitialized()) {
            return collectRecentData();
        }
        return null;
    }

    private BLEData collectRecentData() {

        long now = System.currentTimeMillis();
        List<MeasurementEntry> stale = new ArrayList<MeasurementEntry>();
        synchronized(measurements) {
            for (MeasurementEntry entry : measurements) {
                long diff = now - entry.timestamp;
                // Samples older than 2000 ms are dropped for good, not just left out of this
                // result.
                if (diff > STALE_MILLIS) stale.add(entry);
            }
            // these arent fresh get rid of them
            measurements.removeAll(stale);


            // now go through the remaining measurements, newest first,
            // and keep a single entry per address
            List<MeasurementEntry> unique = new ArrayList<MeasurementEntry>();
            int i = measurements.size() - 1;

            // Walks from the end of the list, where the newest samples sit. For example, samples A
            // at 100 ms, B at 200 ms and A at 300 ms give A at 300 first, then B, and the older A
            // is skipped, leaving [A at 300, B at 200].
            while (true) {
                if (i < 0) {
                    long[] ids = new long[unique.size()];
                    float[] values = new float[ids.length];
                    int index = 0;
                    for (final MeasurementEntry measurementEntry : unique) {
                        ids[index] = measurementEntry.address;
                        values[index] = measurementEntry.rssi;
                        index++;
                    }
                    return buildSortedData(ids, values);
                }
                boolean include = true;
                for (int ui = 0; ui < unique.size(); ui++) {
                    int result = unique.get(ui).address < measurements.get(i).address ? -1 : unique.get(ui).address == measurements.get(i).address ? 0 : 1;
                    if (result == 0) {
                        // An equal address with a later timestamp replaces the kept entry. Its
                        // position in the list changes, but that does not matter because the
                        // output is sorted afterwards.
                        if (unique.get(ui).timestamp < measurements.get(i).timestamp) {
                            unique.remove(ui);
                            unique.add(measurements.get(i));
                        }
                        include = false;
                        break;
                    }
                }
                if (include) unique.add(measurements.get(i));
                i--;
            }
        }
    }

    private BLEData buildSortedData(final long[] ids, final float[] values) {
        // Works on copies, so the caller's arrays keep their order. Empty input gives empty
        // arrays, because the inner loop never runs.
        long[] idSort = new long[ids.length];
        float[] valueSort = new float[values.length];
        System.arraycopy(ids, 0 , idSort, 0 , ids.length);
        System.arraycopy(values, 0 , valueSort, 0 , values.length);
        boolean sorted;
        do {
            sorted = true;
            // Bubble sort by ascending address, with each RSSI swapped together with its address.
            // For example, ids [5, 2] with values [-40, -70] become [2, 5] and [-70, -40].
            for (int s = 0; s < idSort.length - 1; s++) {
                float value1 = valueSort[s];
                float value2 = valueSort[s + 1];
                long address1 = idSort[s];
                long address2 = idSort[s + 1];
                if (address1 > address2) {
                    valueSort[s] = value2;
                    valueSort[s + 1] = value1;
                    idSort[s] = address2;
                    idSort[s + 1] = address1;
                    sorted = false;
                }
            }
        } while (!sorted);
        BLEData results = new BLEData();
        results.setIds(idSort);
        results.setValues(valueSort);
        return results;
    }

    @Override
    public final void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
        if(trackingEnabled && device!=null && device.getAddress()!=null) {

            final MeasurementEntry entry = new MeasurementEntry(this);
            // Long.parseLong with radix 16 throws NumberFormatException if any non-hexadecimal
            // character is left after the replace.
            entry.address = Long.parseLong(device.getAddress().replace("", ""), 16);
            entry.rssi = (float) rssi;
            entry.timestamp = System.currentTimeMillis();
            synchronized (measurements) {
                measurements.add(entry);

                while (true) {
                    // Removing index 0 drops the oldest sample first, so the newest 200 are kept.
                    if (measurements.size() > 200) {
                        measurements.remove(0);
                    } else {
                        break;
                    }
                }
            }
        } else if(device.getName()!=null && device.getName().matches(namePrefix + strings[0]))
        {
            // The part of the name after the prefix is taken as the hexadecimal address, so it
            // must contain only hex digits for parseLong to succeed.
            final String address = device.getName().substring(namePrefix.length());
            final MeasurementEntry entry = new MeasurementEntry(this);
            entry.address = Long.parseLong(address, 16);
            entry.rssi = (float)rssi;
            entry.timestamp = System.currentTimeMillis();
                synchronized (measurements) {
                    measurements.add(entry);

                    while (true) {
                        if (measurements.size() > 200) {
                            measurements.remove(0);
                        } else {
                            break;
                        }
                    }
                }
        }

        adapter.startLeScan(this);
    }
}
