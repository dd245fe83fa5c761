package org.cyvadex.ios.common;

/** Opens a session on the sensor source that the given tags (device index or name) select (AccelerationCollector). */
public interface SourceProvider {

	/** @return the session handle, or null when no source matches */
	Handle open(Tag[] tags);
}
