package org.app.nav;

import org.cyvadex.ios.common.NamedComponent;

/**
 * Base of the named modules of the navigation features (NavigationEngineImpl, LoggingNavSink): a reference counted
 * component with a name and a description, found by that name (command groups take their name from it).
 */
public abstract class ModuleLoader extends NamedComponent implements org.cyvadex.ios.common.startup.NamedComponent {

	public static int initFlag;

	public ModuleLoader(String name, String description) {
		super(name, description, null);
	}

	@Override
	public String getName() {
		return name;
	}
}
