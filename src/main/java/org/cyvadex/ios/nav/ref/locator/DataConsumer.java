package org.cyvadex.ios.nav.ref.locator;

public interface DataConsumer {

	/**
	 * Consumes data from a source
	 * @param source the source to consume
	 */
	void consume(LocatorSource source);
}
