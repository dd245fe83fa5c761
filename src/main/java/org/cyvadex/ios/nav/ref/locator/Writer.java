package org.cyvadex.ios.nav.ref.locator;

import java.util.concurrent.LinkedBlockingQueue;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Locator strategy that hands the host's positions to the reference locator (GPS and fingerprint fusion): each cycle
 * queues the host's position, and a polling thread passes the valid ones on.
 */
public class Writer extends TimedWorker {

	public final Queue queue = new Queue();
	public boolean stopped = true;
	public PollingThread poller;

	/** The positions waiting for the locator; take() does not block. */
	public static final class Queue extends LinkedBlockingQueue<Position3D> {
		public static final long serialVersionUID = 1L;

		public Position3D take() {
			return poll();
		}
	}

	public static Queue getQueue(Writer writer) {
		return writer.queue;
	}

	public static Writer getState(Writer writer) {
		return writer;
	}

	public static LocatorBase getLocator(Writer writer) {
		return ReferenceLocator.getInstance();
	}

	public boolean isStopped() {
		return stopped;
	}

	public void start() {
		stopped = false;
	}

	@Override
	public boolean isReady() {
		if (poller == null || !poller.isAlive()) {
			poller = new PollingThread(this);
			poller.start();
		}
		Position3D current = secondary.getPosition();
		if (current != null) {
			queue.offer(current);
		}
		return true;
	}

	@Override
	public void stopWorker() {
		stopped = true;
		super.stopWorker();
	}
}
