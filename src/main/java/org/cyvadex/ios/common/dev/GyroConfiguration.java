package org.cyvadex.ios.common.dev;

/** Serial settings of a gyroscope. */
public class GyroConfiguration extends SerialConfiguration {

	public GyroConfiguration() {
		super(DeviceType.GYRO);
	}
}
