package org.app.nav;

/**
 * Key of the points a locator keeps per reference: the reference's id.
 */
public final class NavKey {

	public final long id;

	public NavKey(long id) {
		this.id = id;
	}

	public boolean equals(Object obj) {
		return obj instanceof NavKey && ((NavKey) obj).id == id;
	}

	public int hashCode() {
		return (int) (id ^ (id >>> 32));
	}
}
