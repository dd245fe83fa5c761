package org.cyvadex.ios.nav.ref.locator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A locator made of a sample set and a stack of listeners: each event goes to every listener in the order they were
 * added, which reweight, resample or read the samples. A cycle ({@link #init()}) is a time step followed by a request
 * for the estimate.
 */
public class ResponseTypes implements LocatorSource {

	/** Opaque flag of the locator factory; zero. */
	public static int guard;

	public final AbstractPositionLocator<? extends Position3D> samples;

	public final List<LocatorListener> listeners = new CopyOnWriteArrayList<LocatorListener>();

	public ResponseTypes(AbstractPositionLocator<? extends Position3D> samples) {
		this.samples = samples;
	}

	@Override
	public Object getSetting(String key) {
		return samples.getAttribute(key);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T extends Position3D> T getLastPosition() {
		return (T) samples.current();
	}

	@Override
	public void addListener(LocatorListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(LocatorListener listener) {
		listeners.remove(listener);
	}

	/** Runs one cycle: the time step, then the request for the estimate. */
	@Override
	public void init() {
		process(new TimeStamp());
		process(new PingRequest());
	}

	@Override
	public synchronized void process(LocatorEvent event) {
		for (LocatorListener listener : listeners) {
			listener.onPosition(samples, event);
		}
	}

	@Override
	public void close() {
		samples.reset();
	}
}
