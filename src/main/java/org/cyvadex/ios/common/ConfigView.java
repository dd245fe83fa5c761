/*
 * Module that exposes strings by integer id, a count and four state flags.
 */
package org.cyvadex.ios.common;

public interface ConfigView extends Module {

	public String getString(int id);

	boolean isReadOnly();

	boolean isHidden();

	boolean isEnabled2();

	boolean isRequired();

	public int getCount();
}
