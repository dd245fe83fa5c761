package org.cyvadex.ios.nav.tool;

/**
 * Marker interface without methods.
 */

public interface StateMarker {

}
