/*
 * Declares the gyro operations a device calls on its driver, each keyed by the long handle that
 * the driver's open returned; callers treat an int result of 1 as true.
 */
package org.cyvadex.ios.nav.dev.gyro;

import org.cyvadex.ios.common.dev.DeviceDriver;
import org.cyvadex.ios.common.dev.GyroConfiguration;
import org.cyvadex.ios.nav.data.GyroData;

/**
 * <p>An interface of device driver.</p>
 *
 */
public interface GyroDriver extends DeviceDriver {

	int isConnected(long timestamp);

	int applyOption(long timestamp, int option);

	boolean setConfiguration(long timestamp, GyroConfiguration configuration);

	int isEnabled(long timestamp);

	GyroConfiguration getConfiguration(long timestamp);

	int getState(long timestamp);

	int isReady(long timestamp);

	GyroData getData(long timestamp);

}
