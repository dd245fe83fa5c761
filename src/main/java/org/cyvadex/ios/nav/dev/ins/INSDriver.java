/*
 * Declares what an INS device asks of its driver, each call keyed by the long handle open
 * returned: status codes where callers treat 1 as true, serial configuration, per-sensor readings,
 * and getSamples, whose array the device appends to its buffer.
 */
package org.cyvadex.ios.nav.dev.ins;

import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.common.dev.SerialConfiguration;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.CompassData;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.tool.StatsRecord;

/**
 * <p>An interface of device driver.</p>
 *
 */
public interface INSDriver extends DeviceDriver {

	int isConnected(long timestamp);

	int applyOption(long timestamp, int option);

	boolean setConfiguration(long timestamp, SerialConfiguration configuration);

	int isEnabled(long timestamp);

	SerialConfiguration getConfiguration(long timestamp);

	int getState(long timestamp);

	int isReady(long timestamp);

	GyroData getGyroData(long timestamp);

	AccelerationData getAccelerationData(long timestamp);

	CompassData getCompassData(long timestamp);

	StatsRecord[] getSamples(long timestamp);

}
