package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.cyvadex.ios.common.conf.Checkable;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Worker thread of a {@link DivReferencePointNavigator}: applies the setting changes queued to it, reloads the
 * fingerprint when asked, and, while no navigator unit drives the navigator, locates each reload interval.
 */
public class NavigatorWorker implements Runnable {

	public final DivReferencePointNavigator navigator;
	public final ConcurrentLinkedQueue<Checkable> tasks = new ConcurrentLinkedQueue<Checkable>();
	public volatile Checkable listener;
	public volatile boolean stopped = true;
	public volatile boolean running;
	public volatile boolean finished;

	public NavigatorWorker(DivReferencePointNavigator navigator) {
		this.navigator = navigator;
	}

	public static boolean isRunning(NavigatorWorker worker) {
		return worker != null && worker.running;
	}

	public static boolean isFinished(NavigatorWorker worker) {
		return worker == null || worker.finished;
	}

	public static void setStopped(NavigatorWorker worker, boolean stopped) {
		worker.stopped = stopped;
	}

	public void enqueue(NavigatorConfigListener task) {
		tasks.offer(task);
	}

	public void enqueue(NavigatorProviderSetting task) {
		tasks.offer(task);
	}

	/** The fingerprint is reloaded on the next pass. */
	public synchronized void setListener(NavigatorRefreshListener refresh) {
		listener = refresh;
	}

	/** One pass: the queued settings, a pending reload, then a position when the navigator runs on its own. */
	public void runOnce() {
		Checkable task;
		while ((task = tasks.poll()) != null) {
			task.isReady();
		}
		Checkable refresh;
		synchronized (this) {
			refresh = listener;
			listener = null;
		}
		if (refresh != null) {
			refresh.isReady();
		}
		if (navigator.navigatorUnit == null) {
			Position3D position = navigator.averageOf(null);
			if (position != null && position != navigator.defaultPosition) {
				position.fresh = true;
				navigator.storePosition(position);
			}
		}
	}

	public void run() {
		running = true;
		finished = false;
		try {
			while (!stopped) {
				runOnce();
				Thread.sleep(DivReferencePointNavigator.getReloadInterval(navigator));
			}
		} catch (InterruptedException e) {
			// stopped
		} finally {
			running = false;
			finished = true;
		}
	}
}
