package org.cyvadex.ios.nav.dev;

/**
 * Interfejs znacznikowy
 */
public interface DeviceMarker {
}
