/*
 * Picks a PointLocator implementation by comparing a requested name with entries of a string table
 * that the static block builds once at class load. create logs through the class's log4j logger
 * whenever it rejects or questions a name.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.apache.log4j.Logger;

public abstract class NavigatorFactory
{
	public static final String[] strings;
	public static Logger logger;

	// the string table is kept XOR-encoded
	static {
		String[] encoded = { "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int n = 0; n < encoded.length; n++) {
			char[] chars = encoded[n].toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 5) {
				case 0: key = 26; break;
				case 1: key = 73; break;
				case 2: key = 105; break;
				default: key = 100; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			decoded[n] = new String(chars).intern();
		}
		strings = decoded;
		logger = Logger.getLogger(NavigatorFactory.class);
	}
	
	/**
	 * Returns a new instance on each call, never a shared one. Two different table entries both
	 * yield a NeighbourPointLocator, and the second one logs a warning first. A null or
	 * unrecognised name is logged as an error and yields null, so callers must check the result.
	 */
	public static PointLocator create(String expectedClass) 
	{
		if (expectedClass == null) {
			logger.error(strings[3]);
			return null;
		}

		if (expectedClass.equals(strings[7])) {
			return new NeighbourPointLocator();
		} 
		else if (expectedClass.equals(strings[1])) {
			return new ReferencePointTracker();
		}  
		else if (expectedClass.equals(strings[2])) {
			logger.warn(strings[4]);
			return new NeighbourPointLocator();
		} 
		else if (expectedClass.equals(strings[6])) {
			return new DefaultLocator();
		}
       
		// The error message places the rejected name between two table entries.
		logger.error(strings[5] + expectedClass + strings[0]);
		return null;
	}
}
