package org.cyvadex.ios.nav.ref.locator;

/**
 * The motion sensor a set of samples comes from.
 */
public enum SensorType {
	ACCELERATION_SENSOR, GYROSCOPE_SENSOR, MAGNETIC_FIELD_SENSOR
}
