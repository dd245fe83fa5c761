package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A locator whose listeners are stages of a filter chain, run in the order they were added.
 */
public class PositionFilterChain extends ResponseTypes {

	public PositionFilterChain(AbstractPositionLocator<? extends Position3D> samples) {
		super(samples);
	}

	public void addStage(LocatorListener stage) {
		addListener(stage);
	}
}
