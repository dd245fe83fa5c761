/*
 * Scans the Info package with ClassFinder for Info implementations, creates each through its
 * no-argument constructor and returns them as a list. A class that fails to instantiate is logged
 * and left out. When MobileLocatorInfo.enabled is set, AbstractService.counter is incremented and
 * the first class is fetched right away.
 */
package org.cyvadex.ios.info;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.util.io.ClassFinder;

/**
 * Fasada do wyszukiwania i tworzenia dostępnych instancji Info.<br>
 *
 */
public final class InfoManager {
	public static final String[] TEXTS = { decode(""), decode("") };

	public static final Logger logger = Logger.getLogger(InfoManager.class);

	/**
	 * Wydobywa listę dostępnych implementacji Info.
	 */
	public static List<Info> getInfo() {
		boolean enabled = MobileLocatorInfo.enabled;
		List<Info> all = new ArrayList<Info>();
		// Holds either the list as a placeholder or the class just taken from the iterator.
		Object current = all;
		Iterator<?> iterator = ClassFinder.findClasses(Info.class
				.getPackage().getName(), Info.class).iterator();
		boolean fetch;
		if (enabled) {
			AbstractService.counter++;
			fetch = true;
		} else {
			fetch = false;
		}
		// With enabled false, each pass checks hasNext, sets fetch and loops again, then takes the
		// next class, creates it and clears fetch; once nothing is left, the list is returned.
		while (true) {
			if (fetch) {
				current = iterator.next();
			} else {
				if (iterator.hasNext()) {
					fetch = true;
					continue;
				}
				if (!enabled) {
					return all;
				}
			}
			Class<?> cls = (Class<?>) current;
			try {
				// newInstance needs an accessible no-argument constructor; only the two exceptions
				// caught below are logged.
				all.add((Info) cls.newInstance());
			} catch (InstantiationException e) {
				logger.error(TEXTS[1] + cls.getName() + TEXTS[0],
						e);
			} catch (IllegalAccessException e) {
				logger.error(TEXTS[1] + cls.getName() + TEXTS[0],
						e);
			}
			current = all;
			fetch = false;
		}
	}

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 102;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 72;
				break;
			case 3:
				key = 127;
				break;
			default:
				key = 26;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
}
