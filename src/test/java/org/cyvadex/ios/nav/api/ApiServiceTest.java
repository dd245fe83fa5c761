package org.cyvadex.ios.nav.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.app.nav.NavigationEngineImpl;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.api.info.LocatorInfo;
import org.cyvadex.ios.nav.api.pos.Position3DImpl;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.junit.After;
import org.junit.Test;

/**
 * The public API job: LocatorInfo (ApiService, made by the feature startup) needs the running navigation service,
 * found by its kind in the registry, and answers through it in the public types: the location of a position in
 * the site model, and its quality.
 */
public class ApiServiceTest {

	NavigationEngineImpl engine = new NavigationEngineImpl();
	ApiService api = new ApiService();

	static Box2DH box(int x0, int y0, int x1, int y1) {
		Box2DH b = new Box2DH(new Point2D(x0, y0), new Point2D(x1, y1));
		b.lowZ = 0;
		b.highZ = 4;
		return b;
	}

	@After
	public void stop() {
		api.shutdown();
		engine.shutdown();
		ModelGlobals.rootLocation.reset();
		ConfigManager.store.reset();
	}

	@Test
	public void locatorInfoLocatesThroughTheNavigationService() {
		ConfigManager.store.reset();
		assertFalse(api.isOk());
		Site site = new Site("Campus", new PositionWGS84(52.52f, 13.405f));
		site.setShape(box(-1000, -1000, 1000, 1000));
		Location hall = new Location("Hall");
		hall.setShape(box(0, 0, 30, 30));
		site.addChild(hall);
		ModelGlobals.rootLocation.add(site);
		assertTrue(engine.isOk());
		assertTrue(api.isOk());
		LocatorInfo info = api;
		// new public positions take ids no internal position has (the cache keys both by one id)
		// the identity cache sizes itself by a setting under a hidden (empty) key: a number while it loads
		ConfigManager.store.putProperty("", "64");
		Position3DImpl inHall = new Position3DImpl(-1, 5f, 5f, 1f, "Campus", 0, true);
		assertEquals("Hall", info.findLocation(inHall).getName());
		ConfigManager.store.removeProperty("");
		assertEquals(1f, info.getLocationQuality(inHall), 0f);
		assertEquals("Campus", info.findLocation(new Position3DImpl(-2, 500f, 5f, 1f, "Campus", 0, true)).getName());
		// a position of a site that is not loaded lies in no location
		Position3DImpl elsewhere = new Position3DImpl(-3, 5f, 5f, 1f, "Other", 0, true);
		assertNull(info.findLocation(elsewhere));
		assertEquals(0f, info.getLocationQuality(elsewhere), 0f);
	}
}
