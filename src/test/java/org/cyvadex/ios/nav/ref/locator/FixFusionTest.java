package org.cyvadex.ios.nav.ref.locator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.common.Clock;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionFilter;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.rpbased.LocatorCandidate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Fusing a fingerprint fix and a GPS fix with weights: the standard locator's stages (seeding from the fingerprint
 * candidates, sensor and nearest-candidate weighting, reference-point and GPS weighting, estimate) in its order, fed
 * the fixes the reference locator hands on. The candidates lie every metre along the x axis of the site.
 * <p>
 * The option keys are hidden (empty) strings: every stage reads the one value stored under "". The estimate stage
 * reads a mode name where the others read numbers, so no single value lets the standard locator's constructor run;
 * the stages are built under the values they read. The stages weigh a fix by the cycles passed since it: the test's
 * clock stands still between its cycles, so a slow machine ages no fix.
 */
public class FixFusionTest {

	Site site;

	@Before
	public void setUp() {
		site = new Site("Yard", new PositionWGS84(48.1f, 11.5f));
		ModelGlobals.rootLocation.add(site);
		Clock.fixedTime = System.currentTimeMillis();
		Clock.useSystemClock = false;
	}

	@After
	public void tearDown() {
		Clock.useSystemClock = true;
		ModelGlobals.rootLocation.removeChild(site);
		ConfigManager.store.reset();
	}

	ResponseTypes standardStages() {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "20");
		ResponseTypes locator = new ResponseTypes(new WeightedMeanLocator());
		locator.addListener(new GridSampler());
		locator.addListener(new WeightedLocator());
		locator.addListener(new NearestNeighborFilter());
		locator.addListener(new WeightUpdater());
		locator.addListener(new WeightedPositionFilter());
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "MAP");
		locator.addListener(new MapModeListener());
		return locator;
	}

	LocatorSummary candidates() {
		LocatorCandidate[] candidates = new LocatorCandidate[21];
		for (int x = 0; x <= 20; x++) {
			ReferencePoint point = new ReferencePoint(site);
			point.Id = x + 1;
			point.x = x;
			point.valid = true;
			candidates[x] = new LocatorCandidate();
			candidates[x].setPoint(point);
			candidates[x].setScore(1f);
		}
		return new LocatorSummary(candidates);
	}

	/** A GPS fix at the given local position, with the given horizontal dilution. */
	GPSData gps(float x, float y, float hdop) {
		PositionWGS84 wgs = site.getConverter().toWgs84(new Position3D(x, y, 0, site));
		GPSData data = new GPSData(wgs.getLatitude(), wgs.getLongitude(), 'N', 'E');
		data.setFixQuality((byte) 1);
		data.setHdop(hdop);
		return data;
	}

	@Test
	public void estimateLiesBetweenTheFixesNearerTheMoreAccurateOne() {
		ResponseTypes locator = standardStages();
		locator.init();
		assertNull(locator.getLastPosition());
		Clock.fixedTime += 1000;

		// the fingerprint fix at x = 8 (sigma 4 m), the GPS fix at x = 14 (hdop 0.4: sigma 2 m)
		locator.process(candidates());
		locator.process(new RpFixEvent(new Position3D(8, 0, 0, site), 4f));
		GpsFixEvent gps = new GpsFixEvent(gps(14, 0, 0.4f));
		assertTrue(Math.abs(gps.getPosition().x - 14) < 0.5);
		locator.process(gps);
		locator.init();

		Position3D fused = locator.getLastPosition();
		assertNotNull(fused);
		assertTrue(fused.toString(), fused.x > 11 && fused.x < 14);
		assertNotNull(locator.getSetting(""));

		// the GPS fix gone stale, the next cycles follow the fingerprint fix alone
		gps.timeoutMillis = -1;
		locator.init();
		locator.init();
		Position3D fingerprintOnly = locator.getLastPosition();
		assertTrue(fingerprintOnly.toString(), fingerprintOnly.x < fused.x);
	}

	@Test
	public void aRecordWithoutWeightWeighsNothing() {
		BlendWeights weights = new BlendWeights();
		weights.setWeight(new TypedRecord(1), 0.5f);
		assertEquals(0f, weights.getWeight(new TypedRecord(2)), 0f);
	}

	@Test
	public void filteredPositionsStayFiniteAfterTwoFixesAtOneTime() {
		ConfigManager.store.reset();
		PositionFilter filter = new PositionFilter();
		long[] times = { 0, 1000, 2000, 2000, 3000, 4000, 5000 };
		Position3D filtered = null;
		for (int i = 0; i < times.length; i++) {
			Position3D fix = new Position3D(i, i, 0, site);
			fix.timestamp = times[i];
			filtered = filter.filter(fix);
		}
		assertFalse(filtered.toString(), Float.isNaN(filtered.x) || Float.isInfinite(filtered.x));
	}

	/** Past the hold time a valid position too far from the last one is refused; a near one passes. */
	@Test
	public void aValidPositionFarFromTheLastIsRefused() {
		UpdatePolicy policy = new UpdatePolicy(null);
		Position3D last = new Position3D(0, 0, 0, site);
		assertTrue(policy.shouldUpdate(last, new Position3D(40, 0, 0, site)));
		assertFalse(policy.shouldUpdate(last, new Position3D(5000, 0, 0, site)));
	}

	/** The angle weighting favours the samples lying in the given bearing (90: east, along x) of the others. */
	@Test
	public void angleWeightingFavoursTheSamplesInTheBearing() {
		WeightedMeanLocator samples = new WeightedMeanLocator();
		samples.addSample(new Position3D(-10, 0, 0, site), 1f);
		samples.addSample(new Position3D(0, 0, 0, site), 1f);
		samples.addSample(new Position3D(10, 0, 0, site), 1f);
		WeightedLocator weighting = new WeightedLocator();
		weighting.exponent = 2.5f;
		weighting.angleScale = 60;
		weighting.angleWeighted = false;
		weighting.update(samples, 10, 90, 0);
		SampleIterator<Position3D> i = samples.iterator();
		i.next();
		float west = i.getValue();
		i.next();
		i.next();
		float east = i.getValue();
		assertTrue(west + " " + east, east > 2 * west);
	}

	/** A site locator whose source lacks its two sensors answers, again and again, that it has no position. */
	@Test
	public void aSiteLocatorWithoutItsSensorsKeepsAnswering() {
		ConfigManager.store.putProperty("", "100");
		SiteLocator locator = new SiteLocator();
		locator.setConnections(new PositionSource() {
			public void setMode(short mode) {}
			public Position3D estimate(Position3D[] positions, float[] weights) { return null; }
			public boolean isReady() { return true; }
			public PositionEstimator getSensor(String name) { return null; }
		}, new LocationHost() {
			public Position3D getPosition() { return null; }
			public PositionEstimator findSite(String name) { return null; }
			public void reset() {}
			public void add(PositionEstimator estimator) {}
			public void replace(PositionEstimator current, PositionRelay relay) {}
			public void remove(PositionEstimator estimator) {}
			public void clear() {}
			public boolean start() { return true; }
			public PositionUpdater getState() { return null; }
		});
		assertFalse(locator.isReady());
		assertFalse(locator.isReady());
	}
}
