package org.cyvadex.ios.nav.util;

/**
 * Marker interface for map position transforms.
 */
public interface TransformMarker {
}
