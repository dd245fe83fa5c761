/*
 * Device component that reads data from a DataSource found in the RegistryHub. Data arrives
 * directly through getData, through listeners the data source notifies, or through one
 * PollingThread per listener that polls at a fixed period. doInitialize must succeed first, since
 * it sets dataSource, deviceName and deviceNumber, which the other calls pass to the data source.
 * Polling threads are kept in the threads map. startUpdates starts a thread at once only when the
 * component is already started; otherwise doStart starts it, and doStop asks every stored thread
 * to stop.
 */
package org.app.nav;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.Marker4;
import org.cyvadex.ios.common.NamedComponent;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.StartupState;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.dev.PackProvider;

/** Device that uses its own threads to periodically request data from the data source
 */
public class PollingDevice extends NamedComponent implements NavigationMarker{

    // when non-zero, constructed instances are counted and start/stop take their alternate paths
    public static int startFlag;

	public PollingDevice(String name, String desc, Marker4 handler) {
		super(name, desc, handler);
		// Counted instances raise StartupState.instanceCount, and while that count is non-zero
		// every IdentityCache.put inverts Switches.debugFlag.
		if (startFlag != 0) {
		    StartupState.instanceCount++;
		}
	}

	/**
	 * Together with deviceNumber -1 these defaults mean unset; doInitialize rejects the pair when
	 * the service record still reports both.
	 */
	public String deviceName = "";
	
	public int deviceNumber = -1;
	
	/**
	 * Last non-null value from the data source; getData falls back to it when fetch returns null,
	 * and returns null before the first fetch that yields data.
	 */
	public Data cachedData = null;
	
	/**
	 * One polling thread per listener; storing a second thread for the same listener replaces the
	 * map entry.
	 */
	public final Map<DataListener, PollingThread> threads = Collections.synchronizedMap(new HashMap<DataListener, PollingThread>());

	public DataSource dataSource;

	public void onConfigure(Marker4 record) {}
	
	/** Return the current data Object.
	 * Note: May return the same object until new data is available.
	 * @return the latest data
	 */
	public final synchronized Data getData() {
		Data current = dataSource.fetch(deviceName, deviceNumber);
		if (current != null && current != cachedData) { // if new data
			cachedData = current;
		}
		return cachedData;
	}

	/** Register the given listener with the data source.
	 * @param listener the listener to receive data.
	 */
	public final synchronized boolean addListener(DeviceListener listener) {
		boolean ret = false;
		// Only DataListener instances can be registered; any other listener returns false without
		// touching the data source.
		if (listener instanceof DataListener) {
			ret = dataSource.register(deviceName, deviceNumber, (DataListener)listener);
		} 
		return ret;
	}

	/** Start polling for updates and notify listener of changed data.
	 * @param listener the listener to receive data.
	 * @param millis the polling period
	 */
	public final synchronized boolean startUpdates(DeviceListener listener, long millis) {
		boolean ret = false;
		if (listener instanceof DataListener) {
			PollingThread thread = new PollingThread(this, (DataListener)listener, millis);
			// Before the component is started the thread is only stored; doStart later starts it
			// with the same requestStop-then-start sequence.
			if (isStarted()) {
				PollingThread.requestStop(thread, false);
				thread.start();
			}
			threads.put((DataListener)listener, thread);
			ret = true;
		} 
		return ret;
	}

	/** Stop that listener from polling for updates.
	 * @param listener does nothing if given listener was not already registered
	 */
	public final synchronized boolean stopUpdates(DeviceListener listener) {
		boolean ret = false;

		if (listener instanceof DataListener) {
			// The data source is tried first, and the threads map is searched only when
			// unregistering fails, so one call removes the listener from one mechanism only.
			ret = dataSource.unregister(deviceName, deviceNumber, (DataListener)listener);
			if (!ret) {
				PollingThread thread = threads.remove(listener);
				if (thread != null) {
					// The removed thread is asked to stop with true, the same argument doStop
					// uses.
					PollingThread.requestStop(thread, true);
					ret = true;
				}
			}
		} else {
			ret = false;
		}
		return ret;
	}

	/** @see NamedComponent#doInitialize()
	 */
	@Override
	public final boolean doInitialize() {
		// Without a DataSource the component can neither fetch nor register anything, so
		// initialisation fails here.
		dataSource = (DataSource) RegistryHub.find(DataSource.class);
		if (dataSource == null) {
			Logger.getLogger(PollingDevice.class).fatal(STRINGS[4]);
			return false;
		} else {
    		// The handler passed to the constructor must be a ServiceDescriptor or this cast
    		// throws.
    		ServiceDescriptor record = (ServiceDescriptor) this.handler;
    		deviceName = record.getDeviceName();
            deviceNumber = record.getDeviceNumber();
    		// Fails only when both name and number are unset; a set name with number -1, or an
    		// empty name with a number, goes on to the registry lookup.
    		if ("".equals(deviceName) && (deviceNumber == -1)) {
    			Logger.getLogger(PollingDevice.class).fatal(STRINGS[1]+deviceName+deviceNumber+STRINGS[3]);
    			return false;
    		} 
    		else {
    		    // The device must exist in the DeviceRegistry and be a PackProvider for
    		    // initialisation to succeed.
    		    Device local = DeviceRegistry.findByKey(deviceName, deviceNumber);
    		    if (local != null) {
    		        if (local instanceof  PackProvider) {
    		            return true;
    		        } else {
    		            Logger.getLogger(PollingDevice.class).fatal(STRINGS[0]+deviceName+deviceNumber+STRINGS[2]);
    		            return false;
    		        }
    		    } else {
                    Logger.getLogger(PollingDevice.class).fatal(STRINGS[1]+deviceName+deviceNumber+STRINGS[3]);
                    return false;
    		    }
    		}
		}
	}

	/** @see NamedComponent#doStart() */
    @Override
    public final boolean doStart() {
        // Every stored thread is started before the parent start runs; when startFlag is set the
        // first thread is taken before the loop, and the loop takes the rest.
        Iterator<PollingThread> entries = threads.values().iterator();
        if (startFlag != 0) {
            PollingThread entry = entries.next();
            PollingThread.requestStop(entry, false);
            entry.start();
        }
        while (entries.hasNext()) {
            PollingThread entry = entries.next();
            PollingThread.requestStop(entry, false);
            entry.start();
        }
        return super.doStart();
    }

	/** @see NamedComponent#doStop() */
    @Override
	public final void doStop() {
        super.doStop();
		// Threads stay in the map after being asked to stop; only stopUpdates removes them.
		Iterator<PollingThread> entries = threads.values().iterator();
		if (startFlag != 0 || entries.hasNext()) {
			do {
				PollingThread.requestStop(entries.next(), true);
			} while (entries.hasNext());
		}
	}

	public static final String[] STRINGS;
    static{
        // Fills the five slots in order, XORing each pending character with a key that repeats
        // every five positions, then sets logger after STRINGS.
        String[] values = new String[5];
        char[] pending = "".toCharArray();
        int state = -1;
        int slot = 0;
        while (true) {
            char[] chars = pending;
            char[] work = chars;
            int length = work.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = work[pos];
                int keyIndex = pos % 5;
                char key;
                switch(keyIndex){
                    case 0:
                        key = 70;
                        break;
                    case 1:
                        key = 31;
                        break;
                    case 2:
                        key = 'a';
                        break;
                    case 3:
                        key = 19;
                        break;
                    default:
                        key = 'a';
                        break;
                }
                work[pos] = (char) (ch ^ key);
            }
            String decoded = new String(chars).intern();
            switch(state){
                case 0:
                    values[slot] = decoded;
                    state = 1;
                    pending = "".toCharArray();
                    slot = 2;
                    continue;
                case 1:
                    values[slot] = decoded;
                    state = 2;
                    pending = "".toCharArray();
                    slot = 3;
                    continue;
                case 2:
                    values[slot] = decoded;
                    state = 3;
                    pending = "".toCharArray();
                    slot = 4;
                    continue;
                case 3:
                    values[slot] = decoded;
                    break;
                default:
                    values[slot] = decoded;
                    state = 0;
                    pending = "".toCharArray();
                    slot = 1;
                    continue;
            }
            break;
        }
        STRINGS = values;
        logger = Logger.getLogger(PollingDevice.class);
    }
    
    public static final Logger logger;

    /** get Logger instance */
    public static Logger getLogger() {
    	return logger;
    }
}
