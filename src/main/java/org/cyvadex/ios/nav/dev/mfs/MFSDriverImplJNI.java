/*
 * Drives up to ten serial-port devices, keeping each opened port and its settings in the parallel
 * links and configs arrays, indexed by the device id that open returns. open writes inBuffer as a
 * starting frame on each new port, and close writes outBuffer before closing it. Only doInitialize
 * assigns those two buffers. Most query methods return fixed values, and isReady derives its
 * answer from getStatus. Log and error texts come from STRINGS, which the static initializer fills
 * once.
 */
package org.cyvadex.ios.nav.dev.mfs;

import java.io.UnsupportedEncodingException;

import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceSettings;
import org.cyvadex.ios.nav.data.MFSData;
import org.cyvadex.ios.nav.util.serial.SerialPort;

public class MFSDriverImplJNI extends MFSDriverImpl {

	@Override
	public MFSData getData (long deviceId) {
		return null;
	}

	@Override
	public int getPriority (long deviceId) {
		return 1;
	}

	@Override
	public int setStatus (long deviceId, int status) {
		return -1;
	}

	@Override
	public long open (String name,
			DeviceConfiguration config) {
		// Only DeviceSettings are accepted, and deviceCount < 10 keeps the new slot inside the
		// ten-element arrays; every other case falls through to return -1 without logging.
		if (config instanceof DeviceSettings && deviceCount < 10) {
			// Open serial port
			DeviceSettings settings = (DeviceSettings) config;
			SerialPort locPort;
			try {
				// A NumberFormatException while constructing the port is logged with table entry 3
				// and reported as -1.
				locPort = new SerialPort();
			} catch (NumberFormatException e) {
				message = STRINGS[3];
				logger.error(message, e);
				return -1;
			}
			int isOpen = locPort.openPort (
					name, settings.getBaudRate(), settings.getDataBits(),
					settings.getParity(), settings.getRetryCount());
			// openPort returning 1 means the port opened; any other code ends up in the error
			// message below together with the name.
			if (isOpen == 1) {
				// Record name of opened port
				logger.info(new StringBuilder(STRINGS[6]).append(name).toString());
				// Put port in array and write starting frame
				if (status == 0) {
					// The slot is filled only while the inherited status is 0; deviceCount then
					// grows, so the returned id is the index just used, e.g. the first success
					// stores at 0, leaves deviceCount at 1 and returns 0.
					configs[deviceCount] = settings;
					links[deviceCount] = locPort;
					links[deviceCount].writePort (name, inBuffer);
					deviceCount++;
					return deviceCount - 1;
				}
			}
			// Device did not initialize
			message = new StringBuilder(STRINGS[4]).append(name).append(
					STRINGS[5]).append(isOpen).append("").toString();
			// Reached both when openPort did not return 1 and when it did but status was non-zero,
			// in which case the opened port is not stored.
			logger.error(message);
		}
		return -1;
	}

	@Override
	public int getState (long deviceId) {
		return 1;
	}

	@Override
	public void close (long deviceId) {
		// Ids outside 0 to deviceCount-1 are ignored without logging; deviceCount is not reduced,
		// so the slot keeps its entries after closing.
		if (deviceId >= 0 && deviceId < deviceCount) {
			int index = (int) deviceId;
			// The address held in the stored settings is the port name given to writePort and
			// closePort.
			String locName = configs[index].getAddress();
			// Write ending frame
			int wrote = links[index].writePort (locName, outBuffer);
			// Logs the ending frame, turned into text with the platform default charset, and the
			// count that writePort returned.
			logger.info(new StringBuilder(STRINGS[8]).append(
			        new String(outBuffer)).append(STRINGS[9]).append(wrote)
			        .append("").toString());
			int isClosed = links[index].closePort (locName);
			if (isClosed == 1) {
				logger.info(new StringBuilder(STRINGS[10]).append(locName)
				        .toString());
				// A quiet return needs both closePort returning 1 and status 0; any other outcome
				// logs table entry 7 with the name.
				if (status == 0) {
					return;
				}
			}
			message = new StringBuilder(STRINGS[7]).append(locName).toString();
			logger.error(message);
		}
	}

	@Override
	public int getStatus (long deviceId) {
		return 0;
	}

	@Override
	public DeviceSettings getConfiguration (long deviceId) {
		int index = (int) deviceId;
	    // Ids below deviceCount return the stored settings; larger ids give null.
	    if (index < deviceCount) {
	    	return configs[index];
	    }
		return null;
	} 

	@Override
	public boolean setConfiguration (long deviceId, DeviceSettings settings) {
		int index = (int) deviceId;
		// Replaces the settings stored for this id and always reports success.
		configs[index] = settings;
		return true;
	}

	@Override
	public boolean doInitialize () {
		try {			
			// Both frames are encoded with the charset named by table entry 2; if that charset is
			// unsupported, a warning is logged and the platform default charset is used instead.
			inBuffer = "".getBytes(STRINGS[2]);
			outBuffer = "".getBytes(STRINGS[2]);
		} catch (UnsupportedEncodingException e) {
			logger.warn(e);
			inBuffer = "".getBytes();
			outBuffer = "".getBytes();
		}
		return true;
	}

	@Override
	public DeviceAdapterInfo [] getAdapterInfos () {
		// Reports a single adapter, described by table entries 1 and 0 in that order.
		return new DeviceAdapterInfo [] { new DeviceAdapterInfo (STRINGS[1], STRINGS[0])};
	}

	@Override
	public int isReady (long deviceId) {
		// Status 0 maps to 1 and any other status to 0; with getStatus fixed at 0, this always
		// returns 1.
		int state = getStatus(deviceId);
		if (state == 0) {
			return 1;
		}
		return 0;
	}

	/* ATTRIBUTES */

	public DeviceSettings [] configs = new DeviceSettings[10];
	/**
	 * Same index as configs: links[i] is the port opened with configs[i].
	 */
	public SerialPort [] links = new SerialPort[10];
	/**
	 * Number of filled slots, which is also the next free index and the next id open hands out.
	 */
	public int deviceCount;
	/**
	 * Written to each port right after it opens.
	 */
	public byte [] inBuffer;
	/**
	 * Written to a port just before it is closed.
	 */
	public byte [] outBuffer;
	
	/**
	 * Eleven entries, assigned once by the static initializer.
	 */
	public static final String [] STRINGS;

	// Decode the string table
	static {
		// Each pass turns x into chars, XORs them with a key picked by position, interns the
		// result and stores it at index count; the switch on i then advances both counters, so
		// eleven passes fill indices 0 to 10.
		String [] strings = new String [11];
		String x = "";
		decode:
		for (int count = 0, i = -1;;) {
            char[] cs = x.toCharArray();
            for (int j = 0, k = cs.length; j < k; ++j) {
                char c = cs[j];
                // The key depends on j mod 5, so characters five positions apart share a key and
                // the five keys repeat in order.
                c = (char) (c ^ (j % 5 != 0 ? j % 5 != 1 ? j % 5 != 2 ? j % 5 != 3 ? 64 : 119 : 21 : 21 : 42));
                cs[j] = c;
            }
            String y = new String(cs).intern();
			// i starts at -1, so the first pass takes the default branch and fills index 0.
			switch (i) {
			default:
				strings[count] = y;
				x = "";
				i = 0;
				count = 1;
				break;
			case 0:
				strings[count] = y;
				x = "";
				i = 1;
				count = 2;
				break;
			case 1:
				strings[count] = y;
				x = "";
				i = 2;
				count = 3;
				break;
			case 2:
				strings[count] = y;
				x = "";
				i = 3;
				count = 4;
				break;
			case 3:
				strings[count] = y;
				x = "";
				i = 4;
				count = 5;
				break;
			case 4:
				strings[count] = y;
				x = "";
				i = 5;
				count = 6;
				break;
			case 5:
				strings[count] = y;
				x = "";
				i = 6;
				count = 7;
				break;
			case 6:
				strings[count] = y;
				x = "";
				i = 7;
				count = 8;
				break;
			case 7:
				strings[count] = y;
				x = "";
				i = 8;
				count = 9;
				break;
			case 8:
				strings[count] = y;
				x = "";
				i = 9;
				count = 10;
				break;
			case 9:
				strings[count] = y;
				// STRINGS is assigned only here, after index 10 is filled, which gives the final
				// field its single assignment and ends the loop.
				STRINGS = strings;
				break decode;
			}
		}
	}
}
