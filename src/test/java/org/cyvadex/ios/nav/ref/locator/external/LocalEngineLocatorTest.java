package org.cyvadex.ios.nav.ref.locator.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeRegistry;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.tool.PositionCatalog;
import org.cyvadex.ios.nav.tool.PositionTable;
import org.cyvadex.ios.nav.tool.TimedPosition;
import org.junit.After;
import org.junit.Test;

/**
 * The external locator of a local engine: it needs the position table (found by its kind in the registry) and
 * reads its engine's position there, marked as its own; an engine with no row gets the default position.
 */
public class LocalEngineLocatorTest {

	PositionTable table = new PositionTable();
	LocalEngineLocator engine5 = (LocalEngineLocator) LocalEngineLocator.create(5);
	LocalEngineLocator engine6 = (LocalEngineLocator) LocalEngineLocator.create(6);

	@After
	public void stop() {
		engine5.shutdown();
		engine6.shutdown();
		table.shutdown();
		PositionCatalog.positions.clear();
		ConfigManager.store.reset();
	}

	@Test
	public void readsItsEnginesPositionFromThePositionTable() {
		ConfigManager.store.reset();
		assertFalse(engine5.isOk());
		final Position3D reported = new Position3D(12f, 4f, 1f, new Site("Depot", new PositionWGS84(48f, 9f)));
		// the host's catalog: the last position of engine 5
		PositionCatalog.positions.add(new TimedPosition() {
			public long getTimestamp() {
				return 5;
			}

			public Position3D getPosition() {
				return reported;
			}
		});
		assertTrue(table.isOk());
		assertTrue(engine5.isOk());
		assertTrue(engine6.isOk());
		Position3D read = engine5.requestPosition();
		assertSame(reported, read);
		assertEquals(1f, (Float) read.attributes.valueOf(engine5.attributeKey), 0f);
		assertSame(engine6.defaultPosition, engine6.requestPosition());
	}

	/** After a GPS fix a scan pack without GPS data gives no position; the last fix stays, with no accuracy. */
	@Test
	public void aScanWithoutGpsDataAfterAFixGivesNoPosition() {
		GPSNavigator gps = new GPSNavigator(7);
		gps.dataSource = new WifiPositioner();
		gps.dataSource.currentPack = new MeasurementPack(1);
		gps.floatKey = AttributeRegistry.instance.attributeByName("gps test accuracy");
		gps.rawDataKey = AttributeRegistry.instance.attributeByName("gps test data");
		gps.lastPosition = new Position3D(3f, 4f, 0f, new Site("Yard", new PositionWGS84(48f, 9f)));
		assertNull(GPSNavigator.readPosition(gps));
		assertEquals(0f, (Float) gps.lastPosition.attributes.valueOf(gps.floatKey), 0f);
	}
}
