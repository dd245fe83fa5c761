/*
 * Declares a listener that tests keys against itself and exposes a Slot.
 */
package org.cyvadex.ios.common;

public interface Lookup extends Listener{
	public abstract boolean matches(Object key);

	public abstract Slot getSlot();
}
