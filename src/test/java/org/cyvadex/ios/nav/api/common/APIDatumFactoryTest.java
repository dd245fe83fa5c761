package org.cyvadex.ios.nav.api.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.cyvadex.ios.common.api.IdentityBase;
import org.cyvadex.ios.nav.api.pos.Position3D;
import org.cyvadex.ios.nav.api.pos.PositionWGS84;
import org.junit.Test;

import com.norvivex.flex.app.main.InHousePosition;

/**
 * The API datum factory makes the public positions the app copies (InHousePosition).
 */
public class APIDatumFactoryTest {

	@Test
	public void positionsAndLocationsForTheApp() {
		Position3D made = APIDatumFactory.createPosition3D(12.5f, -3f, 1.5f, "Campus", 1000L, true);
		InHousePosition copy = new InHousePosition(made);
		assertEquals(12.5f, copy.getX(), 0f);
		assertEquals(-3f, copy.getY(), 0f);
		assertEquals(1.5f, copy.getZ(), 0f);
		assertEquals("Campus", copy.getSiteName());
		assertEquals(1000L, copy.getTimeStamp());
		assertTrue(copy.isValid());
		assertEquals(-1L, ((IdentityBase) made).getId());

		PositionWGS84 wgs = APIDatumFactory.createPositionWGS84(52.52f, 13.405f, 30f, true, false, 5L, false);
		assertEquals(52.52f, wgs.getLatitude(), 0f);
		assertTrue(wgs.isNorthing());
		assertFalse(wgs.isEasting());
		assertFalse(wgs.isValid());
		assertEquals("Lab", APIDatumFactory.createLocation("Lab").getName());
	}
}
