package org.app.nav;

import java.io.Serializable;

/**
 * The owner of navigation records (records are equal only with the same owner).
 */
public final class Owner implements Serializable {

	public static final long serialVersionUID = 1L;

	public final long id;

	public Owner(long id) {
		this.id = id;
	}
}
