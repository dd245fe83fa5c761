package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.StartupComponent;

/**
 * Marker interface for startup components treated as tasks.
 */
public interface Task
        extends StartupComponent {
}
