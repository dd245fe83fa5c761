package org.cyvadex.ios.nav.ref.locator.reloading;

/**
 * Worker of a {@link ReloadingCubeLocator}: while the locator is running, does the reloading work it deferred
 * (marked busy) until nothing is left to load.
 */
public class ReloadThread extends Thread {

	public final ReloadingCubeLocator locator;

	public ReloadThread(ReloadingCubeLocator locator) {
		super(ReloadingCubeLocator.class.getSimpleName());
		this.locator = locator;
		setDaemon(true);
	}

	public void run() {
		while (!locator.stopped && !isInterrupted()) {
			if (ReloadingCubeLocator.isBusy(locator) && ReloadingCubeLocator.getPosition(locator) != null) {
				ReloadingCubeLocator.runReloadIfNeeded(locator);
			}
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
