package org.cyvadex.ios.nav.pos;

import java.util.concurrent.atomic.AtomicLong;

import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;

/**
 * A position in the local frame of a site: x, y, z in the site's units, when it was taken,
 * whether it is valid, and the attributes the locators attach to it.
 */
public class Position3D extends Position2D {

	public static final long serialVersionUID = 1L;

	public static final AtomicLong ids = new AtomicLong();

	public final long id = ids.incrementAndGet();

	public float z;
	public Site site;
	public long timestamp;
	public int type;
	public int particleID;
	public float elevation;
	public boolean estimated;
	public boolean fresh;
	public boolean inMotion;
	public boolean hasExtension;
	/** Marks an interpolated (dummy) point. */
	public boolean d;
	public Location location;
	public Position3D reference;
	public AttributeStore attributes;

	public Position3D() {
		this(Site.getDefault());
	}

	public Position3D(Site site) {
		super(site);
		this.site = site;
	}

	public Position3D(float x, float y, float z, Site site) {
		this(site);
		this.x = x;
		this.y = y;
		this.z = z;
		this.valid = true;
	}

	public Position3D(Position3D other) {
		this(other.site);
		copyFrom(other);
	}

	/** Takes over every value of the other position (its attributes as a copy). */
	public void copyFrom(Position3D other) {
		x = other.x;
		y = other.y;
		z = other.z;
		site = other.site;
		frame = other.site;
		timestamp = other.timestamp;
		valid = other.valid;
		type = other.type;
		particleID = other.particleID;
		elevation = other.elevation;
		estimated = other.estimated;
		fresh = other.fresh;
		inMotion = other.inMotion;
		hasExtension = other.hasExtension;
		d = other.d;
		location = other.location;
		reference = other.reference;
		if (other.attributes == null) {
			attributes = null;
		} else {
			attributes = new AttributeStore(this);
			attributes.copyFrom(other.attributes);
		}
	}

	/** Back to an invalid position at the origin of its site. */
	public void reset() {
		x = y = z = 0f;
		timestamp = 0L;
		valid = false;
		estimated = fresh = inMotion = hasExtension = d = false;
		location = null;
		reference = null;
		attributes = null;
	}

	public void clear() {
		reset();
	}

	public long getId() {
		return id;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

	public float getAltitude() {
		return z;
	}

	public Site getSite() {
		return site;
	}

	public String getSiteName() {
		return site == null ? null : site.shortLocationName;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getTimeStamp() {
		return timestamp;
	}

	public boolean isValid() {
		return valid;
	}

	/** Euclidean distance in the site frame. */
	public float distanceTo(Position3D other) {
		return distance(other, 2f);
	}

	/** Distance where the height difference counts with the given weight. */
	public float distanceTo(Position3D other, float zWeight) {
		float dx = x - other.x, dy = y - other.y, dz = (z - other.z) * zWeight;
		return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/** Minkowski distance of the given order (2 is Euclidean). */
	public float distance(Position3D other, float order) {
		double sum = Math.pow(Math.abs(x - other.x), order) + Math.pow(Math.abs(y - other.y), order)
				+ Math.pow(Math.abs(z - other.z), order);
		return (float) Math.pow(sum, 1.0 / order);
	}

	/** The grid point of the model shapes this position lies on. */
	public Point3D getPoint() {
		return new Point3D(round(x), round(y), round(z));
	}

	public Point2D toPoint2D() {
		return new Point2D(round(x), round(y));
	}

	/** This position in WGS84, converted through its site's frame. */
	public PositionWGS84 toWGS84() {
		PositionWGS84 wgs = site.getConverter().toWgs84(this);
		wgs.isValid = valid;
		return wgs;
	}

	public PositionWGS84 toWgs84() {
		return toWGS84();
	}

	/** "x y z timestamp valid site", read back by {@link #parse(String)}. */
	public String toString() {
		return x + " " + y + " " + z + " " + timestamp + " " + valid + " " + getSiteName();
	}

	/** Reads a position written by {@link #toString()}; its site is looked up by name in the model. */
	public static Position3D parse(String text) {
		String[] parts = text.trim().split(" ", 6);
		int n = parts.length;
		if (n < 6) return null;
		Entity found = ModelGlobals.rootLocation.find(parts[5]);
		Position3D pos = new Position3D(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
				Float.parseFloat(parts[2]), found instanceof Site ? (Site) found : Site.getDefault());
		pos.timestamp = Long.parseLong(parts[3]);
		pos.valid = Boolean.parseBoolean(parts[4]);
		return pos;
	}
}
