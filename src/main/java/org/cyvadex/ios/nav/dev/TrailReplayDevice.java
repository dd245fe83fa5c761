package org.cyvadex.ios.nav.dev;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;
import org.cyvadex.ios.nav.tool.RegisterRequest;
import org.cyvadex.ios.nav.tool.PackSource;
import org.cyvadex.ios.nav.tool.trailrecorder.MotionFlagMeasurementPack;

/**
 * Device that replays collected trails.
 * 
 * @see MacScanController
 */
public final class TrailReplayDevice extends MacScanController {

	/** Current instance. */
    public static TrailReplayDevice instance;

	/** Plain packs to be read in the packs field. */
	public final List<ExtendedMeasurementPack> packs;

	/** Holds the count of packs read. */
	public int packCount;

	/** Current index of the pack that is read; -1 before the first. */
	public int index = -1;

	/** RSSI table that will be used. */
	public float[] rssiTable;

	/** Indicates whether the lowest nibble of the processed MACs is cleared. */
	public boolean macMaskEnabled;

	public int delivered = 0;

	public int skipped = 0;

	/** Optional source of packs; when set, the pack list is not replayed. */
	public PackSource source;

	/** Flag that switches the alternative branches on. */
    public static int mode;

	/** String array that holds the string constants used. */
    public static final String[] strings;

	/** Logger of the class. */
    public static final Logger log;
    
    // Static initializer for the string constants.
    static {
		String[] values = new String[6];
		String value = "";
		int ip = -1;
		int ie = 0;
		while (true) {
			char[] chars = value.toCharArray();
			int length = chars.length;
			for (int pos = 0; length > pos; pos++) {
				char ch = chars[pos];
				int key = pos % 5;
				chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 123 : 33 : 30 : 113 : 95));
			}
			String rop = new String(chars).intern();
			if (ip == 0) {
				values[ie] = rop;
				value = "";
				ip = 1;
				ie = 2;
			} else if (ip == 1) {
				values[ie] = rop;
				value = "";
				ip = 2;
				ie = 3;
			} else if (ip == 2) {
				values[ie] = rop;
				value = "";
				ip = 3;
				ie = 4;
			} else if (ip == 3) {
				values[ie] = rop;
				ie = 5;
				value = "";
				ip = 4;
			} else if (ip == 4) {
				values[ie] = rop;
				strings = values;
				log = Logger.getLogger(TrailReplayDevice.class);
				break;
			} else {
				values[ie] = rop;
				value = "";
				ip = 0;
				ie = 1;
			}
		}
    }
    
    /**
	 * Creates a device replaying the packs found under the given name.
	 */
    public TrailReplayDevice(String paramName) {
		// Read the packs from the location built from the configured prefix and the given name.
		packs = RegisterRequest.readPacks(
				ConfigManager.store.getProperty(strings[1]) + paramName);

		if (packs == null) {
			packCount = 0;
			if (mode == 0) {
				return;
			}
		}
		packCount = packs.size();
    }

	/**
	 * Gets or creates the singleton instance of the class.
	 * 
	 * @return the singleton instance
	 */
    public synchronized static TrailReplayDevice getInstance() {
		return getOrCreate(ConfigManager.store.getOrDefault(
				strings[2], strings[3]));
	}

	/**
	 * Gets or creates the instance.
	 * 
	 * @return the instance
	 */
    public synchronized static TrailReplayDevice getOrCreate(
			String paramName) {
    	// In case there's no instance, instantiate.
		if (null == instance) {
			instance = new TrailReplayDevice(paramName);
		}
		return instance;
	}

	/**
	 * Applies the current RSSI table to the measurement pack given.
	 * 
	 * @param pack pack to which transform the RSSI
	 * @return the transformed pack
	 */
	public MeasurementPack applyRssiTable(MeasurementPack pack) {
		ExtendedMeasurementPack res = (ExtendedMeasurementPack) pack;
		/*
		 * In case pack given is not null and the RSSI table exists, transform
		 * the pack.
		 */
		if ((null != pack) && (null != rssiTable)) {
			// Create new instance of extended measurement pack.
			MotionFlagMeasurementPack temp = (MotionFlagMeasurementPack) pack;
			ExtendedMeasurementPack nPack = new ExtendedMeasurementPack(
					temp);
			// Copy the extended data to the new instance.
			nPack.setData(res
					.getAttributes());
			nPack.setData(res.getProperties());
			nPack.setData(res
					.getExtras());
			nPack.setData(res
					.getDetails());

			/*
			 * For each RSSI value in the extended measurement pack given,
			 * perform the following.
			 */
			int i = 0;
			if (mode != 0 || i < pack.RSSI.length) {
				do {
					// Convert the negated RSSI value to a table index.
					int index = new Float(pack.RSSI[i] * -1.0f).intValue();
					/*
					 * If the index is greater than the maximum index of RSSI table,
					 * set the index to the maximum index.
					 */
					if (index > (rssiTable.length - 1)) {
						index = rssiTable.length - 1;
					}

					/*
					 * If the calculated index is valid (that is, greater than
					 * zero), proceed.
					 */
					if (index > 0) {
						/*
						 * In case the MAC mask is enabled, clear the lowest
						 * nibble of the MAC of the new pack.
						 */

						if (macMaskEnabled) {
							nPack.MAC[i] >>= 4;
							nPack.MAC[i] <<= 4;
						}
						/*
						 * For the current index, store the corresponding RSSI value
						 * from the table, to the current RSSI value.
						 */
						nPack.RSSI[i] = rssiTable[index];
					}
				} while (++i < pack.RSSI.length);
			}

			WLANData nData = new WLANData();
			nData.setMacAddresses(nPack.MAC);
			nData.setRssiValues(nPack.RSSI);
			nPack.setData(nData);
			// Use the new pack as the result.
			res = nPack;
		}
		// Return the extended measurement pack with the stored values.
		return res;
	}

	/**
	 * Circulates the pack list in order to return the next packs in it.
	 */
	public MeasurementPack nextPack() {
        // In case a pack source is set, read from it instead of the pack list...
		if (null != source) {
			// Read the measurement pack from the source...
			MeasurementPack temp = source.nextPack();
			/*
			 * In case there's no pack to be read, return null. Otherwise,
			 * continue.
			 */
			if (null == temp) {
				return null;
			}
			// Get the value of the system's timer...
			long time = System.currentTimeMillis();
			/*
			 * Set the current time as the time when the returned pack was
			 * created.
			 */
			temp.timestamp = time;
			// Apply the current RSSI table to the temp pack and return it.
			return (ExtendedMeasurementPack) applyRssiTable(temp);
		}
        // Increment the current index, and go ahead while it is less than the pack count...
		if (++index < packCount) {
			/*
			 * If the current pack in the list is not null, proceed to pick it
			 * up.
			 */
			if (null != packs.get(index)) {
				// Store the current time in the pack's timestamp.
				packs.get(index).timestamp = System
						.currentTimeMillis();
				// Toggle the motion flag of the pack.
				if (packs.get(index).isInMotion) {
					packs.get(index).isInMotion = false;
					if (mode != 0) {
						AbstractService.instanceCount++;
						packs.get(index).isInMotion = true;
					}
				} else {
					packs.get(index).isInMotion = true;
				}
				// Cache the original read pack.... 
				ExtendedMeasurementPack pack = packs.get(index);
				/*
				 * ...and store this same pack, but now with an updated RSSI table
				 * in the current index.
				 */
				packs.set(index, (ExtendedMeasurementPack) applyRssiTable(pack));
			} else {
                // The pack at the current index is missing; print the message and finish.
                System.out.println(strings[4]);
                return null;
			}
		} else {
            // No more packs are left; print the message and finish.
            System.out.println(strings[5]);
            return null;
        }
		// ...and return the pack that can be read now.
		return packs.get(index);

	}

	/**
	 * Enables the MAC mask when the configuration says so.
	 */
	@Override
	public boolean doInitialize() {
		// Retrieve the value stored as MAC mask enabling...
		String config = ConfigManager.store.getWithDefault(
				strings[0], Keys.FALSE_TEXT);
		// ... and if it is true, set the corresponding flag.
		if (Boolean.parseBoolean(config)) {
			macMaskEnabled = true;
		}
		return true;
	}

	/**
	 * Pass the rssi table given to the rssi table attribute.
	 * 
	 * @param rssiTable
	 *            the rssiTable to set
	 */
	@Override
	public void setRssiTable(float[] rssiTable) {
		this.rssiTable = rssiTable;
	}

	/**
	 * Ignored by this device.
	 * 
	 * @param macs
	 *            the macs
	 */
	@Override
	public void setMacs(long[] macs) {
	}

	@Override
	public void doShutdown() {
        super.doShutdown();
	}
}
