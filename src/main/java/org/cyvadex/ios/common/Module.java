package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.StartupComponent;

/**
 * Marker interface for startup components treated as modules.
 */
public interface Module
        extends StartupComponent {
}
