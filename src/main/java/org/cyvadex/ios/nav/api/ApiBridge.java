package org.cyvadex.ios.nav.api;

import java.util.HashSet;
import java.util.Set;

import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.nav.api.control.LocatorControl;
import org.cyvadex.ios.nav.pos.NavigatorFactory;
import org.cyvadex.ios.nav.pos.PositionProvider;

/**
 * The library's {@link LocatorControl}: starts, pauses, resumes and stops the locators (position providers), the
 * default one or the one of the given name (NavigatorFactory), and reports their status.
 */
public class ApiBridge extends ApplicationInfo implements LocatorControl {

	public static final int UNKNOWN = -1, STOPPED = 0, STARTED = 1, PAUSED = 2;
	public static final String[] STATUS = { "stopped", "started", "paused" };

	public final Set<PositionProvider> paused = new HashSet<PositionProvider>();

	public ApiBridge() {
		super(ApiBridge.class.getName(), "1");
	}

	private static PositionProvider locator(String serviceName) {
		return serviceName == null ? NavigatorFactory.defaultNavigator() : NavigatorFactory.navigatorByName(serviceName);
	}

	@Override
	public int getStatus(String serviceName) {
		PositionProvider p = locator(serviceName);
		if (p == null)
			return UNKNOWN;
		synchronized (paused) {
			if (paused.contains(p))
				return PAUSED;
		}
		return p.isStarted() ? STARTED : STOPPED;
	}

	@Override
	public int getStatusCode() {
		return getStatus((String) null);
	}

	@Override
	public String getStatusMessage(int status) {
		return status >= 0 && status < STATUS.length ? STATUS[status] : "unknown";
	}

	@Override
	public String getStatusMessage(String serviceName, int status) {
		return serviceName + ": " + getStatusMessage(status);
	}

	@Override
	public boolean start(String serviceName) {
		PositionProvider p = locator(serviceName);
		return p != null && p.start();
	}

	@Override
	public boolean start() {
		return start((String) null);
	}

	@Override
	public boolean pause(String serviceName) {
		PositionProvider p = locator(serviceName);
		if (p == null || !p.isStarted())
			return false;
		p.stop();
		synchronized (paused) {
			paused.add(p);
		}
		return true;
	}

	@Override
	public boolean pause() {
		return pause((String) null);
	}

	@Override
	public boolean resume(String serviceName) {
		PositionProvider p = locator(serviceName);
		synchronized (paused) {
			if (p == null || !paused.remove(p))
				return false;
		}
		return p.start();
	}

	@Override
	public boolean resume() {
		return resume((String) null);
	}

	@Override
	public boolean stop(String serviceName) {
		PositionProvider p = locator(serviceName);
		if (p == null)
			return false;
		synchronized (paused) {
			paused.remove(p);
		}
		if (p.isStarted())
			p.stop();
		return true;
	}

	@Override
	public boolean stop() {
		return stop((String) null);
	}
}
