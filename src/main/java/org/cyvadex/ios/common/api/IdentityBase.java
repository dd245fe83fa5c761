/*
 * Gives entities a mutable long id that alone decides equality and hashing among objects of one
 * concrete class; hashCode also raises the shared static counter whenever AbstractService.counter
 * is nonzero.
 */
package org.cyvadex.ios.common.api;

import org.cyvadex.ios.common.startup.AbstractService;

public abstract class IdentityBase implements Tagged {

	public static int counter;

	public IdentityBase(long id) {
		this.id = id;
	}
	
	public long id;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	/**
	 * Needs the same runtime class, so a subclass object never equals a parent-class object with
	 * the same id.
	 */
	public final boolean equals(Object assinged) {
		if (this == assinged) {
			return true;
		} else if (assinged == null || getClass() != assinged.getClass()) {
			return false;
		}
		final IdentityBase other = (IdentityBase) assinged;
		if (id != other.getId()) {
			return false;
		}
		return true;
	}

	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int, e.g. id 5 gives 31*1 + (5 ^ 0) = 36.
		result = (int) (prime * result + (this.id ^ (this.id >>> 32)));
		if (AbstractService.counter != 0)
			counter++;
		return result;
	}

}
