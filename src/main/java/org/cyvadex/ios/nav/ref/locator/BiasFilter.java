package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Locator strategy that republishes the host's position with its time shifted by a configured bias and offset (ms),
 * e.g. to line it up with a delayed source.
 */
public class BiasFilter extends TimedWorker {

	public static final String[] keys = { "", "" };

	public long bias;
	public long biasOffset;

	public static void setBias(BiasFilter filter, long bias) {
		filter.bias = bias;
	}

	public static void setBiasOffset(BiasFilter filter, long biasOffset) {
		filter.biasOffset = biasOffset;
	}

	@Override
	public void setConnections(PositionSource source, LocationHost host) {
		super.setConnections(source, host);
		ConfigManager.store.putChecked(keys[0], Long.toString(bias), new BiasConfigListener(this));
		ConfigManager.store.putChecked(keys[1], Long.toString(biasOffset), new BiasOffsetConfigListener(this));
	}

	@Override
	public boolean isReady() {
		Position3D current = secondary.getPosition();
		if (current != null) {
			Position3D shifted = new Position3D(current);
			shifted.timestamp += bias + biasOffset;
			secondary.getState().setPosition(shifted);
		}
		return true;
	}
}
