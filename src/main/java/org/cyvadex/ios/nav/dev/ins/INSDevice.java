/*
 * Describes an inertial device that, besides the common handler, pack and channel roles, exposes
 * gyro, acceleration and compass readings and a way to pull buffered samples.
 */
package org.cyvadex.ios.nav.dev.ins;

import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.CompassData;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.dev.ChannelGate;
import org.cyvadex.ios.nav.dev.MessageHandler;
import org.cyvadex.ios.nav.dev.PackProvider;

/**
 * <p>An inertial navigation device.</p>
 */
public interface INSDevice extends MessageHandler, PackProvider, ChannelGate {

	GyroData getGyroData();

	AccelerationData getAccelerationData();

	CompassData getCompassData();

	void collectSamples();
}
