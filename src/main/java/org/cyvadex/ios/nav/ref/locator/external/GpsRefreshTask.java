package org.cyvadex.ios.nav.ref.locator.external;

/**
 * The position loop of a GPSNavigator: reads the navigator's source position once per update interval and makes it
 * the current position, until a stop is requested.
 */
public class GpsRefreshTask implements Runnable {

	public final GPSNavigator navigator;
	public volatile boolean stopRequested;

	public GpsRefreshTask(GPSNavigator navigator) {
		this.navigator = navigator;
	}

	public static void setStopRequested(GpsRefreshTask task, boolean stop) {
		task.stopRequested = stop;
	}

	@Override
	public void run() {
		while (!stopRequested) {
			navigator.updateCurrentPosition(GPSNavigator.readPosition(navigator));
			try {
				Thread.sleep(Math.max(1, GPSNavigator.getUpdateInterval(navigator)));
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
