/*
 * Looks up devices in DeviceRegistry by a string and int key and serves them as a DataSource.
 * fetch returns a PackProvider's data, while register and unregister ask a MessageHandler about a
 * listener. A device that is missing or is not a PackProvider logs a warning and gives null or
 * false. Only those miss paths read and change retryFlag and AbstractService.counter.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.dev.MessageHandler;
import org.cyvadex.ios.nav.dev.PackProvider;
import org.cyvadex.ios.common.AbstractEntry;
import org.cyvadex.ios.common.dev.Device;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.common.startup.AbstractService;

public final class NavDataProvider extends AbstractEntry implements DataSource {
	
	public static DataSource instance;

	public static final Logger log;

	/**
	 * Creates the instance on the first call and returns it afterwards; the field is public and
	 * may be reassigned.
	 */
	public static DataSource getInstance() {
		if (instance == null)
			instance = new NavDataProvider();
		return instance;
	}
	
	public NavDataProvider() {
		super(DataSource.class.getName(), strings[2]);
	}

	@Override
	public Data fetch(String n, int m) {
		Device device = DeviceRegistry.findByKey(n, m);
		Data actor;
		// instanceof is false for null, so an unknown key and a device of another type both take
		// the warning branch.
		if (device instanceof PackProvider) {
			PackProvider client = (PackProvider) device;
			actor = client.getData();
		}
		else {
			actor = null;
			// n and m are appended with no separator, so "a" with 12 reads "a12" between the two
			// table entries.
			log.warn(new StringBuilder(strings[0]).append(n)
					.append(m).append(strings[1]).toString());
		}
		return actor;
	}

	@Override
	public synchronized boolean register(String n, int m, DataListener client) {
		boolean value;
		Device device = DeviceRegistry.findByKey(n, m);
		if (device instanceof PackProvider) {
			PackProvider provider = (PackProvider) device;
			// True only if the provider is also a MessageHandler whose accepts returns true; a
			// plain PackProvider gives false without a warning.
			value = provider instanceof MessageHandler && ((MessageHandler) provider).accepts(client);
		}
		else {
			value = false;
			log.warn(new StringBuilder(strings[0]).append(n)
					.append(m).append(strings[1]).toString());
			// Each failed registration flips retryFlag while counter is non-zero, so two failures
			// leave it unchanged.
			if (AbstractService.counter != 0) {
				retryFlag = !retryFlag;
			}
		}
		return value;
	}
	
	public static boolean retryFlag;

	@Override
	public boolean unregister(String n, int m, DataListener l) {
		boolean value;
		Device device = DeviceRegistry.findByKey(n, m);
		if (device instanceof PackProvider) {
			PackProvider provider = (PackProvider) device;
			value = provider instanceof MessageHandler && ((MessageHandler) provider).supports(l);
		}
		else {
			value = false;
			log.warn(new StringBuilder(strings[0]).append(n)
					.append(m).append(strings[1]).toString());
			// A failed unregister increments counter only while retryFlag is true.
			if (retryFlag) {
				AbstractService.counter++;
			}
		}
		return value;
	}
	
	public static final String[] strings;
	static {
		String[] buf = new String[3];
		int index = 0;
		char c;
		char[] chars;
		String s = "";
		int cleaner = -1;
		decode:
		while (true) {
			chars = s.toCharArray();
			for (int i = 0, e = chars.length; e > i; i++) {
				c = chars[i];
				switch (i % 5) {
				case 0:
					c ^= '*';
					break;
				case 1:
					c ^= 'n';
					break;
				case 2:
					c ^= 'b';
					break;
				case 3:
					c ^= 'g';
					break;
				default:
					c ^= 'C';
					break;
				}
				chars[i] = c;
			}
			s = new String(chars).intern();
			switch (cleaner) {
			case 0:
				buf[index] = s;
				cleaner = 1;
				s = "";
				index = 2;
				break;
			case 1:
				buf[index] = s;
				strings = buf;
				// The logger is assigned on the last pass, after strings, so both exist once class
				// initialization ends.
				log = Logger.getLogger(NavDataProvider.class);
				break decode;
			default:
				buf[index] = s;
				cleaner = 0;
				s = "";
				index = 1;
			}
		}
	}
}
