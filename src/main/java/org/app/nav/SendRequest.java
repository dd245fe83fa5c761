/*
 * Configuration view that also manages named links: lookup with flags, state and presence checks,
 * adding links or children through a BindingHandler, removal and entry counts.
 */
package org.app.nav;

import org.cyvadex.ios.common.BindingHandler;
import org.cyvadex.ios.common.ConfigView;

public interface SendRequest extends ConfigView {

	String findLink(final String name, final int flags);

	boolean isLoaded(final String name);

	boolean isEnabled(final String name);

	boolean contains(final String name);

	boolean addLink(final BindingHandler bh, final String name);

	boolean remove(final String name);

	boolean addChild(final BindingHandler bh, final String name);

	int countEntries(final String name);
}
