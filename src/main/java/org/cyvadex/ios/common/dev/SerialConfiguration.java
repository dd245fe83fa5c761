package org.cyvadex.ios.common.dev;

/** Settings of a device on a serial port: port, baud rate, data bits, parity and stop bits. */
public class SerialConfiguration extends DeviceConfiguration {

	public String portName = "";
	public int baudRate = 115200;
	public int dataBits = 8;
	public int parity;
	public int stopBits = 1;

	public SerialConfiguration() {
		this(DeviceType.SERIAL);
	}

	public SerialConfiguration(DeviceType type) {
		super(type);
	}

	public String getPortName() {
		return portName;
	}

	public int getBaudRate() {
		return baudRate;
	}

	public int getDataBits() {
		return dataBits;
	}

	public int getParity() {
		return parity;
	}

	public int getStopBits() {
		return stopBits;
	}
}
