package org.cyvadex.ios.nav.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.content.ContentKey;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.model.shape.Polygon2DH;
import org.cyvadex.ios.nav.model.shape.Shape;
import org.cyvadex.ios.nav.model.shape.SubtractionShape;
import org.cyvadex.ios.nav.model.shape.Triangle2DH;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The 2-D/2.5-D shapes locate a position in a site's location tree; the tree and its content go
 * through the gzip object writer and reader.
 */
public class LocationTreeTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static Box2DH box(int x0, int y0, int x1, int y1, int z0, int z1) {
		Box2DH b = new Box2DH(new Point2D(x0, y0), new Point2D(x1, y1));
		b.lowZ = z0;
		b.highZ = z1;
		return b;
	}

	static Location location(String name, Shape shape) {
		Location l = new Location(name);
		l.setShape(shape);
		return l;
	}

	/** A building with a courtyard; ground floor with a triangular hall, upper floor with a polygon room. */
	static Site campus() {
		Site site = new Site("Campus", new PositionWGS84(52.52f, 13.405f));
		site.setShape(box(-1000, -1000, 1000, 1000, -100, 100));
		SubtractionShape outline = new SubtractionShape();
		outline.baseShape = box(0, 0, 100, 60, 0, 20);
		outline.subShapes = new Shape[] { box(40, 20, 60, 40, 0, 20) };
		Location building = location("Main", outline);
		Location ground = location("G", box(0, 0, 100, 60, 0, 4));
		Location upper = location("U", box(0, 0, 100, 60, 5, 9));
		Triangle2DH hall = new Triangle2DH();
		hall.position1 = new Point2D(0, 0);
		hall.position2 = new Point2D(30, 0);
		hall.position3 = new Point2D(0, 30);
		hall.lowZ = 0;
		hall.highZ = 4;
		Polygon2DH lab = new Polygon2DH(new Point2D[] { new Point2D(70, 10), new Point2D(90, 10), new Point2D(90, 50),
				new Point2D(80, 30), new Point2D(70, 50) });
		lab.lowZ = 5;
		lab.highZ = 9;
		site.addChild(building);
		building.addChild(ground);
		building.addChild(upper);
		ground.addChild(location("Hall", hall));
		upper.addChild(location("Lab", lab));
		return site;
	}

	@After
	public void tearDown() {
		ModelGlobals.rootLocation.reset();
	}

	@Test
	public void shapesLocateAPositionInTheTree() {
		Site site = campus();
		assertEquals("Campus.Main.G.Hall", site.locateAt(new Position3D(5f, 5f, 1f, site)).getLocationId().toString());
		assertEquals("Campus.Main.G", site.locateAt(new Position3D(25f, 25f, 1f, site)).getLocationId().toString());
		assertEquals("Campus.Main.U.Lab", site.locateAt(new Position3D(75f, 20f, 7f, site)).getLocationId().toString());
		// between the lab's two lower wings the polygon is concave
		assertEquals("Campus.Main.U", site.locateAt(new Position3D(80f, 45f, 7f, site)).getLocationId().toString());
		// in the courtyard: the site itself; above the floors: the building
		assertSame(site, site.locateAt(new Position3D(50f, 30f, 1f, site)));
		assertEquals("Campus.Main", site.locateAt(new Position3D(5f, 5f, 15f, site)).getLocationId().toString());
		// a position of another site lies in none of its shapes
		Site other = new Site("Other", new PositionWGS84(48f, 9f));
		assertNull(site.getChildren()[0].locateAt(new Position3D(5f, 5f, 1f, other)));
	}

	@Test(expected = IllegalStateException.class)
	public void aShapeWithoutSiteCannotAnswer() {
		box(0, 0, 1, 1, 0, 1).contains(new Position3D(0f, 0f, 0f, Site.getDefault()));
	}

	@Test
	public void theTreeAndItsContentGoThroughTheGzipFiles() throws Exception {
		Site site = campus();
		ContentKey key = ModelGlobals.contentStore.getKey("rooms");
		Entity lab = site.findByLocationName("Campus.Main.U.Lab");
		lab.content.put(key, "lab data");
		String sitePath = new File(folder.getRoot(), "campus.site").getPath();
		String contentPath = new File(folder.getRoot(), "campus.rooms").getPath();

		GzipObjectWriter writer = new GzipObjectWriter(sitePath, true);
		assertTrue(writer.isOk());
		assertTrue(writer.accepts(site.shortLocationName));
		assertTrue(writer.accepts(site));
		writer.shutdown();
		writer = new GzipObjectWriter(contentPath, true);
		assertTrue(writer.isOk());
		writer.accepts(key);
		assertTrue(key.write(site, writer));
		writer.shutdown();

		GzipObjectReader reader = new GzipObjectReader(sitePath, true);
		assertTrue(reader.isOk());
		assertEquals("Campus", reader.provide());
		Site loaded = (Site) reader.provide();
		reader.shutdown();
		ModelGlobals.rootLocation.add(loaded);
		assertSame(loaded, Site.getCurrent());
		assertEquals(52.52f, loaded.getWgs84().getLatitude(), 0f);
		assertEquals("Campus.Main.U.Lab", loaded.locateAt(new Position3D(75f, 20f, 7f, loaded)).getLocationId().toString());

		reader = new GzipObjectReader(contentPath, true);
		assertTrue(reader.isOk());
		ContentKey readKey = (ContentKey) reader.provide();
		assertTrue(readKey.read(reader));
		reader.shutdown();
		Entity loadedLab = ModelGlobals.rootLocation.findLocation(lab.getLocationId());
		assertSame(loaded, loadedLab.site);
		assertEquals("lab data", ModelGlobals.contentStore.getValue(loadedLab, key));
		assertFalse(new GzipObjectReader(new File(folder.getRoot(), "none").getPath(), true).isOk());
	}

	@Test
	public void aChildAddedTwiceIsHeldOnce() {
		Location building = new Location("Main");
		Location ground = new Location("G");
		building.addChild(ground);
		building.addChild(ground);
		assertEquals(1, building.getChildren().length);
	}
}
