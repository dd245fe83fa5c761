package org.cyvadex.ios.common.api;

/** Marker interface for entity classes. */
public interface Tagged {
	
}
