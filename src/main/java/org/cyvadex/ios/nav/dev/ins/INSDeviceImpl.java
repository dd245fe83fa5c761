/*
 * Wraps an INSDriver looked up through DeviceLoader, using the inherited timestamp as the handle
 * returned by open, and buffers the StatsRecord samples the driver hands out. collectSamples
 * appends whatever the driver currently holds to the samples list, and getData drains that list
 * into one INSData tagged with the device label and index. doInitialize must run first because it
 * creates the list and opens the driver; doShutdown closes the handle and empties the list. The
 * static INSDriverImpl.disabled and AbstractService.instanceCount feed each other across
 * collectSamples and getData, and configure is refused while disabled is nonzero.
 */
package org.cyvadex.ios.nav.dev.ins;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.SerialConfiguration;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.CompassData;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataKeys;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.data.INSData;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.tool.StatsRecord;

/**
 * <p>This is the base implementation class of the {@link INSDevice}.
 */
public class INSDeviceImpl extends AbstractDevice implements INSDevice {

	// ============ STATIC ============

	public static final String errorMessage;

	// the message is stored XOR-encoded with a rolling five-value key
	static {
		// Each character is XORed with one of five keys chosen by its position modulo 5, and the
		// interned result is logged when initialization fails.
		char[] chars = "".toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			switch (position % 5) {
				case 0:
					key = 22;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 56;
					break;
				default:
					key = 76;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		errorMessage = new String(chars).intern();
	}

	public static final Logger logger = Logger.getLogger(INSDeviceImpl.class);

	public INSDriver driver;

	public SerialConfiguration configuration;

	/**
	 * A LinkedList created in doInitialize; the casts in collectSamples rely on that type.
	 */
	public List<StatsRecord> samples;

	public INSDeviceImpl(String name, Integer index, DeviceAdapterInfo info) {
		super(name, index, info);
	}

	/**
	 * @return true when the last buffered sample compares as equal to the given one
	 */
	private synchronized boolean isRepeat(StatsRecord data) {
		if(samples.isEmpty() == false) {
			StatsRecord last = ((LinkedList<StatsRecord>) samples).getLast();
			if(last != null) {
				if(last.compareTo(data) == 0)
					return true;
			}
		}
		return false;
	}

	/**
	 * @return the driver state, or -1 when it is outside the range -1..5
	 */
	public int getState() {
		// A driver state of 6 is reported as -1; anything from -1 to 5 passes through.
		int state = driver.getState(timestamp);
		if ((state < -1) || (state > 5)) {
			return -1;
		}
		return state;
	}

	/**
	 * @return all samples buffered since the last call, or null when there are none
	 */
	@Override
	public synchronized Data getData() {
		StatsRecord[] buffer;
		// disabled is read before collectSamples runs, so the check below sees the value from
		// before any increment that collectSamples makes.
		int disabled = INSDriverImpl.disabled;
		collectSamples();
		// Copying and clearing under the same lock puts each buffered sample into at most one
		// result; collectSamples re-enters this monitor, which synchronized allows.
		buffer = samples.toArray(new StatsRecord[0]);
		samples.clear();
		INSData result = new INSData();
		result.setCount(buffer.length);
		int i = 0;
		if (buffer.length > 0) {
			// Label and name of the INSData come from the first sample only; a batch of three
			// records gives count 3 and the label of the first.
			result.setLabel(buffer[i].getLabel());
			result.setName(buffer[i].getName());
			result.setType((short) 1);
		}
		else {
			return null;
		}
		if (disabled != 0) {
			// While disabled is nonzero, each non-empty drain raises the shared
			// AbstractService.instanceCount by one.
			AbstractService.instanceCount++;
		}
		while (i < buffer.length) {
			result.addRecord(buffer[i]);
			i++;
		}
		result.setValue(DataKeys.labelKey(), label);
		result.setValue(DataKeys.indexKey(), Integer.valueOf(index));
		return result;

	}

	@Override
	public GyroData getGyroData() {
		return driver.getGyroData(timestamp);
	}

	@Override
	public boolean accepts(int request) {
		if (driver.applyOption(timestamp, request) == 1) {
			return true;
		}
		return false;
	}

	public boolean configure(DeviceConfiguration con) {
		if (con instanceof SerialConfiguration) {
			// The configuration is stored even when it is not forwarded, so getConfiguration
			// returns it whatever the driver result.
			configuration = (SerialConfiguration) con;
			if (INSDriverImpl.disabled == 0) {
				return driver.setConfiguration(timestamp, configuration);
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean accepts(DeviceListener request) {
		// Listeners are attached through the driver under this handle; supports below detaches
		// them.
		return driver.attach(timestamp, request);
	}

	@Override
	public AccelerationData getAccelerationData() {
		return driver.getAccelerationData(timestamp);
	}

	@Override
	public MeasurementPack getPack() {
		return null;
	}

	public boolean isReady() {
		if (driver.isReady(timestamp) == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean supports(DeviceListener request) {
		return driver.detach(timestamp, request);
	}

	@Override
	public CompassData getCompassData() {
		return driver.getCompassData(timestamp);
	}

	public boolean isLinked() {
		if (driver.isConnected(timestamp) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * <p>Appends the samples currently held by the driver to the buffer.</p>
	 */
	@Override
	public synchronized void collectSamples() {
		StatsRecord data;
		int disabled = INSDriverImpl.disabled;
		// getSamples must return an array rather than null, since its length is read directly; an
		// empty array adds nothing.
		StatsRecord[] sampleData = driver.getSamples(timestamp);
		int i = 0;
		while (i < sampleData.length) {
			data = sampleData[i];
			((LinkedList<StatsRecord>) samples).addLast(data);
			i++;
		}
		// Once instanceCount is nonzero, each call sets disabled to one more than the value read
		// at entry, so 0 becomes 1, after which configure returns false.
		if (AbstractService.instanceCount != 0) {
			INSDriverImpl.disabled = disabled + 1;
		}
	}

	public boolean isOpen() {
		if (driver.isEnabled(timestamp) == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean doInitialize() {
		samples = new LinkedList<StatsRecord>();
		driver = (INSDriver) DeviceLoader.lookup(INSDriver.class);
		if (driver != null) {
			configuration = new SerialConfiguration();
			// The handle from open is kept in timestamp for every later driver call; -1 means
			// opening failed.
			timestamp = driver.open(name, configuration);
			if (timestamp == -1) {
				logger.error(errorMessage);
				return false;
			}
	        return super.doInitialize();
        }
		logger.error(errorMessage);
		return false;
	}

	@Override
	public void doShutdown() {
		driver.close(timestamp);
		// Samples not yet drained by getData are discarded.
		samples.clear();
        super.doShutdown();
	}

	public DeviceConfiguration getConfiguration() {
		return configuration;
	}
}
