package org.cyvadex.ios.common.startup;

/** Root of the startup component kinds (modules, plugins, tasks). */
public interface StartupComponent {
}
