/*
 * Wraps a GyroDriver found through DeviceLoader and forwards each query to it, passing the
 * inherited timestamp field as the handle that the driver's open returned. doInitialize must run
 * first: it looks up the driver, opens it under the device name with a fresh GyroConfiguration,
 * and fails when the handle is -1. Samples from getData are tagged with the device label and
 * index. configure is refused while GyroDriverImpl.disabled is nonzero, and doShutdown closes the
 * driver handle.
 */
package org.cyvadex.ios.nav.dev.gyro;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.DeviceListener;
import org.cyvadex.ios.common.dev.AbstractDevice;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceLoader;
import org.cyvadex.ios.common.dev.GyroConfiguration;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataKeys;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.dev.MeasurementPack;

/**
 * <p>This is the base implementation class of the {@link GyroDevice}.
 *
 */
public class GyroDeviceImpl extends AbstractDevice implements GyroDevice {

	// ============ STATIC ============

	public static final String errorMessage;

	// the message is stored XOR-encoded with a rolling five-value key
	static {
		// Each character is XORed with the key chosen by its position modulo 5, so position 7 uses
		// the third key and position 10 wraps back to the first; the interned result is logged
		// when initialization fails.
		char[] chars = "".toCharArray();
		for (int position = 0; position < chars.length; position++) {
			int key;
			switch (position % 5) {
				case 0:
					key = 121;
					break;
				case 1:
					key = 117;
					break;
				case 2:
					key = 29;
					break;
				case 3:
					key = 116;
					break;
				default:
					key = 38;
					break;
			}
			chars[position] = (char) (chars[position] ^ key);
		}
		errorMessage = new String(chars).intern();
	}

	public static final Logger logger = Logger.getLogger(GyroDeviceImpl.class);

	public GyroDriver driver;

	public GyroConfiguration configuration;

	public GyroDeviceImpl(String name, Integer index, DeviceAdapterInfo info) {
		super(name, index, info);
	}

	/**
	 * @return the driver state, or -1 when it is outside the range -1..5
	 */
	public int getState() {
		// A driver state of 7 is reported as -1, while 3 and -1 pass through unchanged.
		int state = driver.getState(timestamp);
		if ((state < -1) || (state > 5)) {
			return -1;
		}
		return state;
	}

	@Override
	public synchronized Data getData() {
		GyroData result = driver.getData(timestamp);
		// The driver may return null when no sample is available; tagging is then skipped and null
		// goes to the caller.
		if (result != null) {
			result.setValue(DataKeys.labelKey(), label);
			result.setValue(DataKeys.indexKey(), Integer.valueOf(index));
		}
		return result;
	}

	@Override
	public boolean accepts(int request) {
		// Only a driver reply of exactly 1 counts as accepted; any other code, including -1,
		// yields false.
		if (driver.applyOption(timestamp, request) == 1) {
			return true;
		}
		return false;
	}

	public boolean configure(DeviceConfiguration con) {
		if (con instanceof GyroConfiguration) {
			// The configuration is stored even when it is not passed on, so getConfiguration
			// reflects the last GyroConfiguration given whatever the driver result.
			configuration = (GyroConfiguration) con;
			if (GyroDriverImpl.disabled == 0) {
				return driver.setConfiguration(timestamp, configuration);
			}
			return false;
		}
		return false;
	}

	@Override
	public boolean accepts(DeviceListener request) {
		// Listeners are attached through the driver under this device's handle; supports below
		// detaches them the same way.
		return driver.attach(timestamp, request);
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

	public boolean isLinked() {
		if (driver.isConnected(timestamp) == 1) {
			return true;
		}
		return false;
	}

	public boolean isOpen() {
		if (driver.isEnabled(timestamp) == 1) {
			return true;
		}
		return false;
	}

	@Override
	public boolean doInitialize() {
		driver = (GyroDriver) DeviceLoader.lookup(GyroDriver.class);
		if (driver != null) {
			configuration = new GyroConfiguration();
			// The handle returned by open is kept in timestamp and used by every later driver
			// call; -1 means the port could not be opened.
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
		// The driver handle is closed before the inherited shutdown runs.
		driver.close(timestamp);
        super.doShutdown();
	}

	public DeviceConfiguration getConfiguration() {
		return configuration;
	}
}
