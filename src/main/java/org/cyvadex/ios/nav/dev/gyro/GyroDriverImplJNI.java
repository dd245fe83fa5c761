/*
 * Drives up to ten gyros over serial ports, keeping each opened port and its configuration in
 * parallel arrays and handing back the slot index as the handle. open fills the next slot and
 * writes inputBuffer to the port, getData reads raw bytes and parses them with SensorLineParser,
 * and close writes outputBuffer before closing the port. doInitialize creates the two buffers that
 * open and close write. Log text and adapter names come from the decoded names table.
 */
package org.cyvadex.ios.nav.dev.gyro;

import java.io.UnsupportedEncodingException;

import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.GyroConfiguration;
import org.cyvadex.ios.nav.data.GyroData;
import org.cyvadex.ios.nav.tool.SensorLineParser;
import org.cyvadex.ios.nav.util.serial.SerialPort;

/**
 * <p>Implementation of the gyro driver.</p>
 *
 */
public class GyroDriverImplJNI extends GyroDriverImpl {

	// ============ STATIC ============

	public static final String[] names;

	// the strings are stored XOR-encoded with a rolling five-value key
	static {
		// Eleven entries, each decoded with the same five keys chosen by character position modulo
		// 5, so names[0] through names[10] keep this order.
		String[] encoded = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for (int entry = 0; entry < encoded.length; entry++) {
			char[] chars = encoded[entry].toCharArray();
			for (int position = 0; position < chars.length; position++) {
				int key;
				switch (position % 5) {
					case 0:
						key = 52;
						break;
					case 1:
						key = 126;
						break;
					case 2:
						key = 61;
						break;
					case 3:
						key = 85;
						break;
					default:
						key = 101;
						break;
				}
				chars[position] = (char) (chars[position] ^ key);
			}
			decoded[entry] = new String(chars).intern();
		}
		names = decoded;
	}

	public SensorLineParser converter = new SensorLineParser();

	/**
	 * Slot i of configurations and handles belongs to handle i; the length of 10 matches the limit
	 * checked in open.
	 */
	public GyroConfiguration[] configurations = new GyroConfiguration[10];

	public SerialPort[] handles = new SerialPort[10];

	public byte[] inputBuffer;

	public byte[] outputBuffer;

	/**
	 * Number of slots filled so far; it is also the next handle open returns, and close and
	 * getData accept only handles below it.
	 */
	public int count;

	@Override
	public int isConnected(long timestamp) {
		return 1;
	}

	@Override
	public int applyOption(long timestamp, int option) {
		return -1;
	}

	@Override
	public long open(String name, DeviceConfiguration configuration) {
		// Non-gyro configurations and an eleventh open are both rejected with -1 without logging.
		if ((configuration instanceof GyroConfiguration) && (count < 10)) {
			GyroConfiguration con = (GyroConfiguration) configuration;
			SerialPort handle;
			try {
				handle = new SerialPort();
			}
			catch (NumberFormatException e1) {
				lastError = names[10];
				logger.error(lastError, e1);
				return -1;
			}
			// openPort reports success with 1; any other code is recorded in lastError together
			// with the port name.
			int result = handle.openPort(name, con.getBaudRate(), con.getDataBits(), con.getStopBits(), con.getParity());
			if (result == 1) {
				logger.info(names[9] + name);
				// While GyroDriverImpl.disabled is nonzero, a successfully opened port is not
				// stored and open reports failure through the error path below.
				if (GyroDriverImpl.disabled == 0) {
					configurations[count] = con;
					handles[count] = handle;

					handles[count].writePort(name, inputBuffer);
					// With three ports open, count is 3, the new port goes into slot 3, and open
					// returns 3 while count becomes 4.
					return count++;
				}
			}
			lastError = names[8] + name + names[7] + result + "";
			logger.error(lastError);
			return -1;
		}
		return -1;
	}

	@Override
	public void close(long timestamp) {
		// Handles outside 0..count-1, including -1 from a failed open, are ignored; close does not
		// decrement count or clear the slot, so a handle is not reused.
		if ((timestamp >= 0) && (timestamp < count)) {
			int handle = (int) timestamp;
			String name = configurations[handle].getPortName();
			// outputBuffer is written to the port first and the write result is logged, then the
			// port is closed.
			int result = handles[handle].writePort(name, outputBuffer);
			logger.info(names[5] + (new String(outputBuffer)) + names[6] + result + "");
			// close returns quietly only when closePort gives 1 and disabled is zero; otherwise
			// the port name is recorded in lastError.
			if (handles[handle].closePort(name) == 1) {
				logger.info(names[4] + name);
				if (GyroDriverImpl.disabled == 0) {
					return;
				}
			}
			lastError = names[3] + name;
			logger.error(lastError);
		}
	}

	@Override
	public boolean setConfiguration(long timestamp, GyroConfiguration configuration) {
		configurations[(int) timestamp] = configuration;
		return true;
	}

	@Override
	public DeviceAdapterInfo[] getAdapterInfos() {
		return new DeviceAdapterInfo[]{new DeviceAdapterInfo(names[1], names[2])};
	}

	@Override
	public int isEnabled(long timestamp) {
		return 1;
	}

	@Override
	public GyroConfiguration getConfiguration(long timestamp) {
		int handle = (int) timestamp;
		if (handle < count) {
			return configurations[handle];
		}
		return null;
	}

	@Override
	public int getState(long timestamp) {
		return 0;
	}

	@Override
	public boolean doInitialize() {
		try {
			// The buffers are encoded with the charset named by names[0]; if the JVM lacks it, the
			// platform default charset is used instead.
			inputBuffer = "".getBytes(names[0]); //$NON-NLS-1$
			outputBuffer = "".getBytes(names[0]); //$NON-NLS-1$
		}
		catch (UnsupportedEncodingException e) {
			logger.warn(e);
			inputBuffer = "".getBytes(); //$NON-NLS-1$
			outputBuffer = "".getBytes(); //$NON-NLS-1$
		}
		return true;
	}

	@Override
	public int isReady(long timestamp) {
		// getState in this class returns 0, so this reports ready as 1.
		if (getState(timestamp) == 0) {
			return 1;
		}
		return 0;
	}

	/**
	 * @return the parsed sample, or null when the handle is unknown or fewer than 11 bytes were read
	 */
	@Override
	public GyroData getData(long timestamp) {
		if ((timestamp >= 0) && (timestamp < count)) {
			int handle = (int) timestamp;
			String name = configurations[handle].getPortName();
			// readPort may return null; a read of fewer than 11 bytes is treated as no sample.
			byte[] data = handles[handle].readPort(name);
			if ((data != null) && (data.length > 10)) {
				return converter.parseGyro(data);
			}
		}
		return null;
	}

}
