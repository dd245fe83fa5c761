package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Records the positions an updater publishes as invalid into the log, at most one each record interval.
 */
public class PositionRecorder {

	public final PositionUpdater updater;
	public long lastRecord;

	public PositionRecorder(PositionUpdater updater) {
		this.updater = updater;
	}

	public void record(Position3D position) {
		long now = System.currentTimeMillis();
		if (now - lastRecord < updater.recordInterval) {
			return;
		}
		lastRecord = now;
		PositionUpdater.log.info(position);
	}
}
