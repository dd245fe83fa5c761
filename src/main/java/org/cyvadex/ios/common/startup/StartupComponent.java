package org.cyvadex.ios.common.startup;

/** Root of the startup component kinds (modules, plugins, tasks): each is known by its name. */
public interface StartupComponent {
	String getName();
}
