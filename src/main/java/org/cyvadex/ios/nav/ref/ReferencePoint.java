package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A reference point of a fingerprint carpet: its position and the signal of each station heard there
 * (MAC addresses ascending, mean RSSI and the percentage of scans that heard it).
 */
public class ReferencePoint extends Position3D {

	public static final long serialVersionUID = 1L;

	public long[] MAC = new long[0];
	public float[] RSSI = new float[0];
	/** Percentage of scans a station was heard in (0..100). */
	public byte[] PGS = new byte[0];
	public int Id;
	public int CarpetId;
	/** The model entity (site) the point belongs to. */
	public Entity foreignKey;
	/** Set when the point comes from a loaded reference file or tile. */
	public boolean loaded;

	public ReferencePoint(Site site) {
		super(site);
		this.foreignKey = site;
	}

	/** Distance to a station's position. */
	public float distanceTo(AccessPoint point) {
		return distanceTo((Position3D) point);
	}

	public String toString() {
		return Id + " " + super.toString() + " " + MAC.length;
	}
}
