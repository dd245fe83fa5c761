/*
 * Reads a sensor hub handle on its own thread and sorts each incoming data item into a
 * synchronized list for its sensor type, and optionally into one list holding everything.
 * doInitialize reads the record-all flag and finds the hub in the registry. doStart opens the
 * handle with tags loaded from config defaults, and execute then loops until stopped. Sorting is
 * keyed by node index: an item whose index is not yet known is classified by its runtime type, and
 * the index is remembered for later items. Consumers drain acceleration, gyro and MFS data in
 * batches through the take methods.
 */
package org.cyvadex.ios.nav.tool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Handle;
import org.cyvadex.ios.common.IndexedNode;
import org.cyvadex.ios.common.Tag;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.startup.ThreadedStartable;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.CompassData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.GSMData;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.nav.data.WLANData;

public class SensorRecorder extends ThreadedStartable {
	public static final String[] strings;
	public static final Logger logger;

	/**
	 * Looked up in doInitialize; doStart opens the data handle from it, so initialization must
	 * come first.
	 */
	public org.cyvadex.ios.common.SensorHub sensorHub;
	public Handle dataSource;
	/**
	 * When set, every item is also kept in allList.
	 */
	public boolean recordAll;

	public final List<WLANData> wlanList;
	public final List<GPSData> gpsList;
	public final List<GSMData> gsmList;
	public final List<AccelerationData> accelerationList;
	public final List<CompassData> compassList;
	public final List<GyroData> gyroList;
	public final List<MFSData> mfsList;
	public final List<Data> allList;

	/**
	 * Last node index seen for each data type; -1 means not yet seen, which no node index is
	 * expected to equal.
	 */
	public int wlanIndex;
	public int gpsIndex;
	public int gsmIndex;
	public int accelerationIndex;
	public int compassIndex;
	public int gyroIndex;
	public int mfsIndex;

	// Decodes the string table.
	static {
		String[] decoded = new String[2];
		String encoded = "";
		int state = -1;
		int slot = 0;
		do {
			char[] chars = encoded.toCharArray();
			int length = chars.length;
			int position = 0;
			while (length > position) {
				char original = chars[position];
				int keyIndex = position % 5;
				char xored = (char) (original ^ (keyIndex != 0 ? (keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 72 : 68 : 100 : 18) : 32));
				chars[position] = xored;
				position++;
			}
			String value = new String(chars).intern();
			if (state != 0) {
				decoded[slot] = value;
				encoded = "";
				state = 0;
				slot = 1;
			} else {
				decoded[slot] = value;
				strings = decoded;
				logger = Logger.getLogger(SensorRecorder.class);
				break;
			}
		} while (true);
	}

	public SensorRecorder() {
		wlanList = Collections.synchronizedList(new ArrayList<WLANData>());
		gpsList = Collections.synchronizedList(new ArrayList<GPSData>());
		gsmList = Collections.synchronizedList(new ArrayList<GSMData>());
		accelerationList = Collections.synchronizedList(new ArrayList<AccelerationData>());
		compassList = Collections.synchronizedList(new ArrayList<CompassData>());
		gyroList = Collections.synchronizedList(new ArrayList<GyroData>());
		mfsList = Collections.synchronizedList(new ArrayList<MFSData>());
		allList = Collections.synchronizedList(new ArrayList<Data>());
		wlanIndex = -1;
		gpsIndex = -1;
		gsmIndex = -1;
		accelerationIndex = -1;
		compassIndex = -1;
		gyroIndex = -1;
		mfsIndex = -1;
	}

	/**
	 * The explicit lock on the list matches the take methods, which read, copy and clear under the
	 * same lock.
	 */
	private void addAcceleration(AccelerationData data) {
		synchronized (accelerationList) {
			accelerationList.add(data);
		}
	}

	private void addAll(Data data) {
		synchronized (allList) {
			allList.add(data);
		}
	}

	private void addCompass(CompassData data) {
		synchronized (compassList) {
			compassList.add(data);
		}
	}

	private void addGps(GPSData data) {
		synchronized (gpsList) {
			gpsList.add(data);
		}
	}

	private void addGsm(GSMData data) {
		synchronized (gsmList) {
			gsmList.add(data);
		}
	}

	private void addGyro(GyroData data) {
		synchronized (gyroList) {
			gyroList.add(data);
		}
	}

	private void addMfs(MFSData data) {
		synchronized (mfsList) {
			mfsList.add(data);
		}
	}

	private void addWlan(WLANData data) {
		synchronized (wlanList) {
			wlanList.add(data);
		}
	}

	// Remembers the index of the data's type and stores the data.
	private void dispatch(Data nextData, int index) {
		final int instanceCount = StatsRecord.instanceCount;
		WLANData wlanData;
		GPSData gpsData;
		GSMData gsmData;
		CompassData compassData;
		MFSData mfsData;
		AccelerationData accelerationData;
		GyroData gyroData;
		if (nextData instanceof WLANData) {
			wlanIndex = index;
			wlanData = (WLANData) nextData;
			addWlan(wlanData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof GPSData) {
			gpsIndex = index;
			gpsData = (GPSData) nextData;
			addGps(gpsData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof GSMData) {
			gsmIndex = index;
			gsmData = (GSMData) nextData;
			addGsm(gsmData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof AccelerationData) {
			accelerationIndex = index;
			accelerationData = (AccelerationData) nextData;
			addAcceleration(accelerationData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof CompassData) {
			compassIndex = index;
			compassData = (CompassData) nextData;
			addCompass(compassData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof GyroData) {
			gyroIndex = index;
			gyroData = (GyroData) nextData;
			addGyro(gyroData);
			if (instanceCount == 0) {
				return;
			}
		}
		if (nextData instanceof MFSData) {
			mfsIndex = index;
			mfsData = (MFSData) nextData;
			addMfs(mfsData);
		}
	}

	@Override
	public final void execute() {
		final int instanceCount = StatsRecord.instanceCount;
		while (!stopped) {
			final IndexedNode someNode = dataSource.getSession();
			record: {
				if (someNode != null) {
					final Data nextData = (Data) someNode.getValue();
					if (recordAll) {
						addAll(nextData);
						if (instanceCount == 0) {
							break record;
						}
					}
					final int index = someNode.getIndex();
					// A matched index is cast straight to its remembered type, so each node index
					// must always carry one data type, or a ClassCastException ends the loop.
					if (index == wlanIndex) {
						final WLANData wlanData = (WLANData) nextData;
						addWlan(wlanData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == gpsIndex) {
						final GPSData gpsData = (GPSData) nextData;
						addGps(gpsData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == gsmIndex) {
						final GSMData gsmData = (GSMData) nextData;
						addGsm(gsmData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == accelerationIndex) {
						final AccelerationData accelerationData = (AccelerationData) nextData;
						addAcceleration(accelerationData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == gyroIndex) {
						final GyroData gyroData = (GyroData) nextData;
						addGyro(gyroData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == compassIndex) {
						final CompassData compassData = (CompassData) nextData;
						addCompass(compassData);
						if (instanceCount == 0) {
							break record;
						}
					}
					if (index == mfsIndex) {
						final MFSData mfsData = (MFSData) nextData;
						addMfs(mfsData);
						if (instanceCount != 0) {
							dispatch(nextData, index);
						}
					} else {
						dispatch(nextData, index);
					}
				}
			}
			// The handle is closed after every poll, including polls that returned no node.
			dataSource.close();
		}
	}

	/**
	 * Copies and clears the list under one lock, so no item added in between is lost; an empty
	 * list gives null, not an empty array.
	 */
	public final AccelerationData[] takeAccelerations() {
		synchronized (accelerationList) {
			if (accelerationList.isEmpty()) {
				return null;
			}
			final AccelerationData[] dataArray = accelerationList
					.toArray(new AccelerationData[accelerationList.size()]);
			accelerationList.clear();
			return dataArray;
		}
	}

	public final GyroData[] takeGyros() {
		synchronized (gyroList) {
			if (gyroList.isEmpty()) {
				return null;
			}
			final GyroData[] dataArray = gyroList.toArray(new GyroData[gyroList
					.size()]);
			gyroList.clear();
			return dataArray;
		}
	}

	public final MFSData[] takeMfs() {
		synchronized (mfsList) {
			if (mfsList.isEmpty()) {
				return null;
			}
			final MFSData[] dataArray = mfsList.toArray(new MFSData[mfsList
					.size()]);
			mfsList.clear();
			return dataArray;
		}
	}

	@Override
	public final boolean doInitialize() {
		// Reads the record-all flag as a boolean key, with false as its default.
		recordAll = Boolean.parseBoolean(org.cyvadex.ios.common.conf.ConfigManager.ConfigReader.get(
				strings[1], PathConstants.falseText,
				KeyType.BOOLEAN));
		sensorHub = (org.cyvadex.ios.common.SensorHub) org.cyvadex.ios.common.RegistryHub
				.find(org.cyvadex.ios.common.SensorHub.class);
		// A missing hub is logged and stops initialization before the superclass runs.
		if (sensorHub == null) {
			logger.error(strings[0]);
			return false;
		}
		return super.doInitialize();
	}

	@Override
	public final boolean doStart() {
		// The handle subscribes to the tags from the config defaults; if it cannot be opened,
		// start fails before the superclass starts the thread.
		final List tagList = org.cyvadex.ios.common.ConfigDefaults.loadEntries();
		dataSource = sensorHub.openHandle((Tag[]) tagList.toArray(new Tag[tagList
				.size()]));
		if (dataSource == null) {
			return false;
		}
		return super.doStart();
	}
}
