package org.cyvadex.ios.nav.ref.locator.reloading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.model.shape.Box2DH;
import org.cyvadex.ios.nav.pos.Point2D;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.Carpet;
import org.cyvadex.ios.nav.ref.CubeReference;
import org.cyvadex.ios.nav.ref.ReferencePoint;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reloading fingerprint tiles around the position: a 90 m x 90 m site cut into 3 x 3 tiles of 30 m, each tile a
 * gzip file of its carpet (four reference points). As the position moves, the tiles around it are loaded and the
 * far ones evicted; the loaded points form the active carpet of the cube reference.
 * <p>
 * The tile folder is made of the values of hidden (empty) option keys: with the one value under "" set to a folder
 * while the tiles are set up, it lies in that folder; the reloading options then read a number from "".
 */
public class TileReloadingTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	Site site;

	@After
	public void tearDown() {
		ModelGlobals.rootLocation.removeChild(site);
		CubeReference.instance = null;
		ConfigManager.store.reset();
	}

	Carpet tile(int column, int row) {
		Carpet carpet = new Carpet();
		for (int k = 0; k < 4; k++) {
			ReferencePoint point = new ReferencePoint(site);
			point.Id = 100 * column + 10 * row + k;
			point.x = (column - 1) * 30 + 5 + 20 * (k % 2);
			point.y = (row - 1) * 30 + 5 + 20 * (k / 2);
			point.MAC = new long[] { 0xC0 + column, 0xD0 + row };
			point.RSSI = new float[] { -50, -60 };
			point.PGS = new byte[] { 100, 100 };
			carpet.points.add(point);
		}
		return carpet;
	}

	/** The tiles (column, row) whose points are active. */
	static Set<String> activeTiles() {
		Set<String> tiles = new HashSet<String>();
		for (ReferencePoint point : CubeReference.getInstance().active.points) {
			tiles.add(point.Id / 100 + "," + point.Id / 10 % 10);
		}
		return tiles;
	}

	/** The 90 x 90 m depot site, its tiles kept in the test's folder. */
	ReferencePointContent depotTiles() {
		site = new Site("Depot", new PositionWGS84(48.1f, 11.5f));
		Box2DH outline = new Box2DH(new Point2D(0, 0), new Point2D(90, 90));
		outline.lowZ = 0;
		outline.highZ = 3000;
		site.setShape(outline);
		ModelGlobals.rootLocation.add(site);
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", folder.getRoot().getAbsolutePath() + File.separator);
		return new ReferencePointContent(site);
	}

	@Test
	public void tilesAroundThePositionAreLoadedAndFarOnesEvicted() {
		ReferencePointContent tiles = depotTiles();
		ContentCube cube = new ContentCube(site, tiles);
		cube.notifyCell(3, 3, 1);
		cube.init(site, (byte) 0);
		assertEquals(30f, tiles.getCellSize()[0], 0);
		for (int column = 1; column <= 3; column++) {
			for (int row = 1; row <= 3; row++) {
				assertTrue(cube.setValue(column, row, 1, tile(column, row)));
			}
		}
		assertTrue(new File(tiles.cacheDir).list().length == 9);

		// the reloading options: each locator keeps about eight points (two tiles)
		ConfigManager.store.reset();
		ConfigManager.store.putProperty("", "8");
		ReloadingCubeLocator reloading = new ReloadingCubeLocator();
		assertTrue(reloading.isOk());
		reloading.setCubes(new ContentCube[] { cube });

		assertTrue(reloading.containsPoint(new Position3D(12, 14, 1, site), true));
		Set<String> near = activeTiles();
		assertTrue(near.toString(), near.contains("1,1"));
		assertTrue(near.toString(), !near.contains("3,3"));

		// across the site: the tiles there come in, the first one goes
		reloading.containsPoint(new Position3D(80, 78, 1, site), false);
		Set<String> far = activeTiles();
		assertTrue(far.toString(), far.contains("3,3"));
		assertTrue(far.toString(), !far.contains("1,1"));
	}

	@Test
	public void reloadingLocatorStartsWithoutAModeSetting() {
		site = new Site("Depot", new PositionWGS84(48.1f, 11.5f));
		ModelGlobals.rootLocation.add(site);
		ConfigManager.store.reset();

		ReloadingLocator locator = new ReloadingLocator();
		assertTrue(locator.isOk());
		assertEquals(0, locator.mode);
		locator.shutdown();
	}

	@Test
	public void tilesOfAGridWithElevenColumnsKeepTheirOwnFiles() {
		ReferencePointContent tiles = depotTiles();
		ContentCube cube = new ContentCube(site, tiles);
		cube.notifyCell(11, 11, 1);
		cube.init(site, (byte) 0);

		// (1, 11) and (11, 1): their indices join to the same digits
		assertTrue(cube.setValue(1, 11, 1, tile(1, 11)));
		assertTrue(cube.setValue(11, 1, 1, tile(11, 1)));
		assertEquals(2, new File(tiles.cacheDir).list().length);
		assertEquals(tile(1, 11).points.get(0).Id, ((Carpet) cube.getCell(1, 11, 1)).points.get(0).Id);
	}
}
