package org.cyvadex.ios.nav.ref.locator;

/**
 * Dual source strategy where the secondary (sensor) source runs on its own: a poller thread locates through the
 * dual source locator and relays the valid positions to its position listener.
 */
public class SecondaryStrategy extends TimedWorker {

	public final DualSourceLocator locator;
	public PositionRelay relay;
	public PositionSource source;
	public PositionPoller poller;

	public SecondaryStrategy(DualSourceLocator locator) {
		this.locator = locator;
	}

	public static DualSourceLocator getLocator(SecondaryStrategy strategy) {
		return strategy.locator;
	}

	public static PositionRelay getRelay(SecondaryStrategy strategy) {
		return strategy.relay;
	}

	/** Starts the dual source locator and takes its primary track as relay. */
	public void init() {
		DualSourceLocator.start(locator);
		relay = DualSourceLocator.getPrimaryTrack(locator);
	}

	@Override
	public void setConnections(PositionSource source, LocationHost host) {
		super.setConnections(source, host);
		this.source = source;
	}

	@Override
	public boolean isReady() {
		if (poller == null || !poller.isAlive()) {
			poller = new PositionPoller(this);
			poller.start();
		}
		return true;
	}

	@Override
	public void stopWorker() {
		DualSourceLocator.reset(locator);
		super.stopWorker();
	}
}
