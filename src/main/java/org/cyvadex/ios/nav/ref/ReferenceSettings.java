package org.cyvadex.ios.nav.ref;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * The reference settings: the cube (tile grid) the reference points of a site are kept in, set from its text
 * "sizeX sizeY sizeZ".
 */
public class ReferenceSettings {

	public static final Logger log = Logger.getLogger(ReferenceSettings.class);

	public Cube cube = new Cube();

	/** Numbers of tiles along x, y and z. */
	public static class Cube {
		public int sizeX, sizeY, sizeZ;

		public void reset() {
			sizeX = sizeY = sizeZ = 0;
		}

		public boolean isValid() {
			return sizeX > 0 && sizeY > 0 && sizeZ > 0;
		}

		public String describe() {
			return sizeX + " " + sizeY + " " + sizeZ;
		}
	}

	public static Logger getLog() {
		return log;
	}

	public static Cube getCube(ReferenceSettings settings) {
		return settings.cube;
	}

	public static void setCube(ReferenceSettings settings, Cube cube) {
		settings.cube = cube;
	}

	/** The cube of a text of three numbers; an invalid (empty) cube when the text is not that. */
	public static Cube parseCube(ReferenceSettings settings, String text) {
		Cube cube = new Cube();
		try {
			StringTokenizer tokens = new StringTokenizer(text);
			cube.sizeX = Integer.parseInt(tokens.nextToken());
			cube.sizeY = Integer.parseInt(tokens.nextToken());
			cube.sizeZ = Integer.parseInt(tokens.nextToken());
		} catch (RuntimeException e) {
			cube.reset();
		}
		return cube;
	}
}
