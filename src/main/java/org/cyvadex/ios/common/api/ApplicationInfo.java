/*
 * Keeps a name and version fixed at construction and reports them through the ApplicationInterface
 * getters, as a service.
 */
package org.cyvadex.ios.common.api;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.common.startup.ApplicationInterface;

public class ApplicationInfo extends AbstractService implements
		ApplicationInterface {
	public ApplicationInfo(String name, String version) {
		this.name = name;
		this.version = version;

	}

	/**
	 * Public and final, so callers may read these fields directly.
	 */
	public final String name;
	public final String version;

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String getVersion() {
		return this.version;
	}

}
