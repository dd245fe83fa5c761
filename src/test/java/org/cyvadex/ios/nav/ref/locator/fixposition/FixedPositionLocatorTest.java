package org.cyvadex.ios.nav.ref.locator.fixposition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.LocationRing;
import org.cyvadex.ios.nav.pos.Position3D;
import org.junit.After;
import org.junit.Test;

/**
 * The fixed-position locator job: the locator of a record id makes its coded record (named by the id) and, started,
 * hands its fix listeners (the navigation service) its fixed position, the reference site's, under that record.
 */
public class FixedPositionLocatorTest {

	FixedPositionLocator locator = (FixedPositionLocator) FixedPositionLocator.getInstanceFor(5);

	@After
	public void stop() {
		locator.stop();
		locator.shutdown();
		ConfigManager.store.reset();
	}

	@Test
	public void handsItsListenersTheFixedPositionUnderItsRecord() throws Exception {
		ConfigManager.store.reset();
		// the update interval and the updater's poll interval and maximum age share one hidden (empty) key
		ConfigManager.store.putProperty("", "20");
		assertTrue(locator.isOk());
		TypedRecord record = locator.getKey();
		assertSame(Kind3.variantB, record.getKind());
		assertEquals(5L, record.loadLong());
		final LinkedBlockingQueue<Object[]> fixes = new LinkedBlockingQueue<Object[]>();
		assertTrue(locator.accepts((source, position) -> fixes.add(new Object[] { source, position })));
		assertTrue(locator.start());
		Object[] fix = fixes.poll(10, TimeUnit.SECONDS);
		assertSame(record, fix[0]);
		Position3D position = (Position3D) fix[1];
		assertSame(LocationRing.getSite(), position.site);
		// a site position carries no fix (no time stamp): published once, as not valid
		assertFalse(position.valid);
	}
}
