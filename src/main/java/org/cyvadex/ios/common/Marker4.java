package org.cyvadex.ios.common;

/**
 * Marker interface that allows tagging class instances.
 *
 */
public interface Marker4 {
}
