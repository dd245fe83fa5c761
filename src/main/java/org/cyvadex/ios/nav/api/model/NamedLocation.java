package org.cyvadex.ios.nav.api.model;

import org.cyvadex.ios.common.api.IdentityBase;

public class NamedLocation extends IdentityBase implements Location {

	public final String name;

	public NamedLocation(long id, String name) {
		super(id);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
