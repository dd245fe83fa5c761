package org.cyvadex.ios.nav.ref.locator;

/**
 * How a sample set gives its estimate: the sample of maximum weight (MAP) or the weighted mean (MSSE).
 */
public enum LocatorMode {
	MAP, MSSE
}
