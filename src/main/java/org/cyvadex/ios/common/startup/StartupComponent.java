package org.cyvadex.ios.common.startup;

/**
 * Root of the startup component kinds (modules, plugins, tasks): components known by their name, so the registry
 * hub finds them by these kinds too.
 */
public interface StartupComponent extends Component {
	String getName();
}
