package org.cyvadex.ios.nav.pos;

/**
 * Empty marker interface.
 */
public interface PositionMarker {
}
