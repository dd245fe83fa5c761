package org.cyvadex.ios.nav.pos;

import java.io.Serializable;

import org.cyvadex.ios.nav.model.location.Site;

/**
 * A position in the local frame of a site (the frame), with its own attribute store.
 */
public class Position2D implements Serializable {

	public static final long serialVersionUID = 1L;

	public float x;
	public float y;
	public Site frame;
	public boolean valid;
	public transient AttributeStore store;

	public Position2D() {
	}

	public Position2D(Site frame) {
		this.frame = frame;
	}

	public Position2D(float x, float y, Site frame) {
		this.x = x;
		this.y = y;
		this.frame = frame;
	}

	/** Rounds a coordinate to the model grid. */
	public static int round(float value) {
		return Math.round(value);
	}
}
