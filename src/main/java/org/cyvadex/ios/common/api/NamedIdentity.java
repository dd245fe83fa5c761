/*
 * Adds a second long identity, a name and a description to IdentityBase; equality and hashing
 * still rest on id alone, because those methods are final there.
 */
package org.cyvadex.ios.common.api;

import org.cyvadex.ios.common.startup.AbstractService;

public abstract class NamedIdentity extends IdentityBase implements Identity {
	public NamedIdentity(long id, long identity, String name,
			String description) {
		super(id);
		this.identity = identity;
		this.name = name;
		this.description = description;
		if (IdentityBase.counter != 0)
			AbstractService.counter++;
	}

	public long identity;
	/**
	 * The constructor overwrites these empty defaults, so passing null leaves the field null.
	 */
	public String name = "";
	public String description = "";

	public final String getDescription() {
		return this.description;
	}

	public final long getIdentity() {
		return this.identity;
	}

	public final String getName() {
		return this.name;
	}

}
