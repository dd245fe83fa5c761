package org.cyvadex.ios.nav.ref.locator.rpbased;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.dev.Category;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.dev.wlan.WiFiDeviceImplSim;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionHistory;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.FusedLocator;
import org.cyvadex.ios.nav.ref.locator.LocatorEvent;
import org.cyvadex.ios.nav.ref.locator.NavLocator;
import org.cyvadex.ios.nav.ref.locator.NavigatorUnit;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.ref.locator.ResponseTypes;
import org.cyvadex.ios.nav.ref.locator.RouteLocator;
import org.cyvadex.ios.nav.ref.locator.WeightedMeanLocator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Locating a WLAN scan on a fingerprint: a 4 x 4 grid of reference points (10 m apart) heard from four stations at
 * the corners, the signals from a log-distance model. The scan is taken at (21, 9).
 * <p>
 * The option keys are hidden (empty) strings, so every option reads the one value stored under "" (here 3); the
 * tests set the metric options through the locators' own setters.
 */
public class FingerprintLocatorsTest {

	static final long[] STATIONS = { 0xA1, 0xA2, 0xA3, 0xA4 };
	static final float[][] STATION_XY = { { 0, 0 }, { 30, 0 }, { 0, 30 }, { 30, 30 } };

	Site site;

	@Before
	public void setUp() {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "3");
		site = new Site("Lab", new PositionWGS84(48.1f, 11.5f));
		// the WLAN device whose minimum signal stands for a station a scan or a point misses
		DeviceRegistry.devices.put("0", new WiFiDeviceImplSim("", 0, null, Category.replayFile));
	}

	@After
	public void tearDown() {
		DeviceRegistry.clear();
		ConfigManager.store.reset();
	}

	static float rssi(int station, float x, float y) {
		double d = Math.hypot(x - STATION_XY[station][0], y - STATION_XY[station][1]);
		return (float) (-40 - 25 * Math.log10(1 + d));
	}

	/** The fingerprint set: points numbered 1..16, row by row. */
	Fingerprint fingerprint() {
		Fingerprint print = new Fingerprint();
		List<ReferencePoint> points = print.referencePoints;
		int id = 1;
		for (int y = 0; y <= 30; y += 10) {
			for (int x = 0; x <= 30; x += 10) {
				ReferencePoint point = new ReferencePoint(site);
				point.Id = id++;
				point.x = x;
				point.y = y;
				point.valid = true;
				point.MAC = STATIONS.clone();
				point.RSSI = new float[STATIONS.length];
				point.PGS = new byte[STATIONS.length];
				for (int s = 0; s < STATIONS.length; s++) {
					point.RSSI[s] = rssi(s, x, y);
					point.PGS[s] = 100;
				}
				points.add(point);
			}
		}
		return print;
	}

	static MeasurementPack scan(float x, float y) {
		MeasurementPack pack = new MeasurementPack(STATIONS.length);
		pack.MAC = STATIONS.clone();
		for (int s = 0; s < STATIONS.length; s++) {
			pack.RSSI[s] = rssi(s, x, y);
		}
		return pack;
	}

	static ReferencePoint at(Fingerprint print, float x, float y) {
		for (ReferencePoint point : print.getReferencePoints()) {
			if (point.x == x && point.y == y) {
				return point;
			}
		}
		throw new AssertionError(x + " " + y);
	}

	WiFiFingerprintLocator selector() {
		WiFiFingerprintLocator selector = new WiFiFingerprintLocator();
		WiFiFingerprintLocator.setExponent(selector, 2f);
		WiFiFingerprintLocator.setMaxApCount(selector, STATIONS.length);
		WiFiFingerprintLocator.setThreshold(selector, 20f);
		return selector;
	}

	@Test
	public void scanIsLocatedAtItsNearestReferencePoints() {
		Fingerprint print = fingerprint();
		ReferencePoint[] points = print.getReferencePoints().toArray(new ReferencePoint[0]);
		MeasurementPack scan = scan(21, 9);

		// the candidates ranked by signal distance: the nearest point first
		WiFiFingerprintLocator selector = selector();
		Candidate[] ranked = selector.selectCandidates(scan, points, false);
		assertEquals(points.length, ranked.length);
		assertSame(at(print, 20, 10), ranked[0].getPoint());
		assertTrue(ranked[0].getScore() < ranked[1].getScore());

		// the weighted centre of the best candidates
		WeightedLocator algorithm = new WeightedLocator();
		algorithm.config = selector;
		Position3D position = algorithm.locate(scan, points);
		assertNotNull(position);
		assertTrue(position.valid);
		assertTrue(position.toString(), Math.hypot(position.x - 21, position.y - 9) < 5);
		assertSame(at(print, 20, 10), algorithm.getNearest());

		// the grid locator of the navigator, handed the scan and the fingerprint
		DivReferencePointNavigator navigator = new DivReferencePointNavigator();
		NeighbourPointLocator space = new NeighbourPointLocator();
		ReferenceLocator grid = new ReferenceLocator(navigator, space, null);
		assertTrue(grid.isReady());
		grid.algorithm = algorithm;
		assertSame(at(print, 20, 10), grid.findNeighborWith(null, new Object[] { scan, print }));
		assertEquals(position.x, grid.getPosition().x, 0.01f);

		// the seed locator: the point where the first station the scan hears is strongest
		MatchingLocator seed = new MatchingLocator(navigator, space, null);
		assertTrue(seed.isReady());
		seed.setListener(print);
		assertSame(at(print, 0, 0), seed.findNeighborWith(null, new Object[] { scan, print }));
	}

	@Test
	public void cancelledNavigationStepReportsModeZero() {
		NavLocator step = new NavLocator(new NavigatorUnit());
		step.cancelled = true;
		step.execute();
		assertEquals(0, step.tryStop());
	}

	@Test
	public void providerSetBeforeTheFirstRefreshGetsItsTrackerAndRuns() {
		org.cyvadex.ios.nav.ref.locator.ReferenceLocator locator = new org.cyvadex.ios.nav.ref.locator.ReferenceLocator();
		ResponseTypes provider = new ResponseTypes(new WeightedMeanLocator());
		List<LocatorEvent> events = new ArrayList<LocatorEvent>();
		provider.addListener((samples, event) -> events.add(event));
		org.cyvadex.ios.nav.ref.locator.ReferenceLocator.setProvider(locator, provider);
		locator.refresh();
		locator.refresh();
		assertSame(provider, org.cyvadex.ios.nav.ref.locator.ReferenceLocator.getProvider(locator));
		assertSame(provider, locator.tracker.sink);
		assertEquals(2, events.size());
	}

	@Test
	public void routeWorkerWithoutItsSensorStaysReady() {
		NavigatorUnit host = new NavigatorUnit();
		RouteLocator route = new RouteLocator();
		route.setConnections(new FusedLocator(host), host);
		assertNull(route.target);
		assertTrue(route.isReady());
	}

	@Test
	public void scaleSetterRejectsAValueThatIsNoNumber() {
		ReferenceLocator grid = new ReferenceLocator(new DivReferencePointNavigator(), new NeighbourPointLocator(), null);
		assertFalse(new FloatFieldSetter(grid).check("", "wide"));
		assertEquals(1f, grid.scale, 0f);
	}

	@Test
	public void unknownLocatorNameKeepsTheNavigatorsLocator() {
		DivReferencePointNavigator navigator = new DivReferencePointNavigator();
		NeighbourPointLocator space = new NeighbourPointLocator();
		DivReferencePointNavigator.setIdentifier(navigator, space);
		NavigatorProviderSetting setting = new NavigatorProviderSetting(navigator);
		setting.value = "NoSuchLocator";
		assertFalse(setting.isReady());
		assertSame(space, DivReferencePointNavigator.getIdentifier(navigator));
	}

	@Test
	public void trackingStopsWhenScansPauseLongerThanItsWindow() {
		DivReferencePointNavigator navigator = new DivReferencePointNavigator();
		navigator.worker = new NavigatorWorker(navigator);
		navigator.previousPosition = new Position3D(site);
		navigator.projection = AttributeRegistry.instance.attributeByName("projection");
		navigator.locatorSession = new PositionUpdater(navigator, null, null, site, null);
		NeighbourPointLocator space = new NeighbourPointLocator();
		space.covers(fingerprint());
		TrackingLocator tracking = new TrackingLocator(navigator, space, new WifiPositioner());
		tracking.positionTracker = new PositionHistory();
		TrackingLocator.setInterval(tracking, 200);
		TrackingLocator.setWindow(tracking, 50);
		TrackingLocator.setMaxUpdates(tracking, 3);
		// no scan comes; the second pass starts 200 ms after the first, past the window
		tracking.onReferencePoint(null);
		assertEquals(1, tracking.updateCount);
		assertSame(navigator.previousPosition, navigator.currentPosition);
	}
}
