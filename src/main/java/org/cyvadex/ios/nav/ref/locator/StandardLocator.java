package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Locator with the standard stack of sample listeners.
 */
public class StandardLocator extends ResponseTypes {

	/**
	 * Creates the locator on a new default sample set.
	 */
	public StandardLocator() {
		this(new WeightedMeanLocator());
	}

	/**
	 * Creates the locator on the given sample set.
	 */
	public StandardLocator(AbstractPositionLocator<? extends Position3D> field) {
		super(field);

		// set up the stack
		addListener(new GridSampler());
		addListener(new WeightedLocator());
		addListener(new NearestNeighborFilter());
		addListener(new WeightUpdater());
		addListener(new WeightedPositionFilter());
		addListener(new MapModeListener());
	}
}
