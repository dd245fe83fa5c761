/*
 * Declares a sink for timestamped x, y, z samples that yields TimedVector locators and can be
 * reset.
 */
package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.ref.locator.TimedVector;

public interface LocatorSource {
	
	boolean accept(double x, double y, double z, long timestamp);

	TimedVector[] getLocators();

	void reset();

}
