package org.cyvadex.ios.nav.ref.locator.apposbased;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.AccessPoint;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.cyvadex.ios.nav.ref.locator.reloading.ContentCube;
import org.cyvadex.ios.nav.ref.locator.reloading.FirstPositionMacNameContent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Locating from known station positions: the collector places each station where the survey heard it strongest and
 * files the stations by MAC range; the navigator weights the positions of the stations a scan hears by how alike
 * their signals are.
 * <p>
 * The reference file's folder, name and column separator are hidden (empty) strings, so its lines cannot be read:
 * the survey's readings go to the collector as the reference points the loader makes of them.
 */
public class AccessPointLocatingTest {

	static final long[] STATIONS = { 0xB1, 0xB2, 0xB3, 0xB4 };
	static final float[][] AT = { { 0, 0 }, { 40, 0 }, { 0, 40 }, { 40, 40 } };

	Site site;
	FirstPositionMacNameContent byMac;

	@Before
	public void setUp() {
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "3");
		site = new Site("Hall", new PositionWGS84(48.1f, 11.5f));
		byMac = new FirstPositionMacNameContent(site);
		site.content.put(ModelGlobals.contentStore.getContentKey(""), new ContentCube(site, byMac));
	}

	@After
	public void tearDown() {
		ConfigManager.store.reset();
	}

	/** A survey reading of one station, as the reference file holds it. */
	ReferencePoint reading(int station, float x, float y) {
		ReferencePoint point = new ReferencePoint(site);
		point.x = x;
		point.y = y;
		point.MAC = new long[] { STATIONS[station] };
		point.RSSI = new float[] { (float) (-35 - 20 * Math.log10(1 + Math.hypot(x - AT[station][0], y - AT[station][1]))) };
		point.PGS = new byte[] { 100 };
		return point;
	}

	@Test
	public void stationsAreFiledAtTheirStrongestReadingAndLocateAScan() {
		AccessPointCollector collector = new AccessPointCollector(site, null);
		for (int s = 0; s < STATIONS.length; s++) {
			for (int x = 0; x <= 40; x += 10) {
				for (int y = 0; y <= 40; y += 10) {
					collector.addReference(reading(s, x, y));
				}
			}
		}
		assertEquals(STATIONS.length, collector.groupByCube(false).size());

		// one group of the stations, ascending by MAC, covering their range
		long[][] ranges = byMac.getRanges();
		assertEquals(1, ranges.length);
		assertEquals(0xB1, ranges[0][0]);
		assertEquals(0xB5, ranges[0][1]);
		List<AccessPoint> filed = byMac.getPoints(ranges[0][2]);
		Map<Long, AccessPoint> known = new HashMap<Long, AccessPoint>();
		for (int s = 0; s < STATIONS.length; s++) {
			AccessPoint station = filed.get(s);
			assertEquals(STATIONS[s], station.getMac());
			assertArrayEquals(AT[s], new float[] { station.x, station.y }, 0);
			known.put(station.getId(), station);
		}

		MacPositionNavigator navigator = new MacPositionNavigator(1L);
		navigator.accessPoints = known;
		MacPositionNavigator.setRssiThreshold(navigator, 30f);
		// a scan next to the first station: the stations heard alike pull the position their way
		MeasurementPack scan = new MeasurementPack(4);
		scan.MAC = new long[] { 0xB4, 0xB1, 0xB3, 0xB2 };
		scan.RSSI = new float[] { -72, -40, -62, -62 };
		Position3D position = navigator.computeWeightedPosition(scan);
		assertTrue(position.valid);
		assertTrue(position.toString(), position.x < 20 && position.y < 20);
		// symmetric signals: the centre of the stations
		scan.RSSI = new float[] { -60, -60, -60, -60 };
		position = navigator.computeWeightedPosition(scan);
		assertEquals(20f, position.x, 0.01f);
		assertEquals(20f, position.y, 0.01f);

		// no known station heard: no position
		scan.MAC = new long[] { 0xC1, 0xC2, 0xC3, 0xC4 };
		assertNull(navigator.computeWeightedPosition(scan));
	}

	/**
	 * Among crowded stations (more than 20 within 100 m of each other) only one heard often and strongly stays: the
	 * sightings count on when a stronger reading moves the station.
	 */
	@Test
	public void aCrowdedStationHeardOftenKeepsItsSightingsWhenHeardStronger() {
		AccessPointCollector collector = new AccessPointCollector(site, null);
		for (int s = 0; s < 21; s++) {
			ReferencePoint point = new ReferencePoint(site);
			point.x = s;
			point.MAC = new long[] { 0xC0 + s };
			point.RSSI = new float[] { -60 };
			point.PGS = new byte[] { 100 };
			collector.addReference(point);
		}
		// the first station heard four times, nearer and stronger each time
		for (int x = 30; x >= 0; x -= 10) {
			collector.addReference(reading(0, x, 0));
		}
		assertEquals(Collections.singleton(STATIONS[0]), collector.groupByCube(true).keySet());
	}
}
