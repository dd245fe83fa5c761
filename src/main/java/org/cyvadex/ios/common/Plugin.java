package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.StartupComponent;

/**
 * Marker interface for startup components treated as plugins.
 */
public interface Plugin
        extends StartupComponent {
}
