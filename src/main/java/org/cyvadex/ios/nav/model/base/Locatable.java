package org.cyvadex.ios.nav.model.base;

/**
 * Marker interface for locatable objects.
 */
public interface Locatable { }
