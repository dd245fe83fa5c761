package org.cyvadex.ios.nav.dev.serial;

/**
 * Marker interface implemented by connections.
 */
public interface Connection {

}
