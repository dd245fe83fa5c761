package org.cyvadex.ios.nav.model.location;

import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.util.FlatSiteConverter;
import org.cyvadex.ios.nav.util.RotatedSiteConverter;
import org.cyvadex.ios.nav.util.SiteConverter;
import org.cyvadex.ios.nav.util.UtmPoint;

/**
 * A site: the top location of a model with its own local frame. The frame's origin lies at the
 * WGS84 position {@link #wgs84}; when a second WGS84 position {@link #wgs84Reference} is given,
 * the frame's x axis points from the origin towards it, else it points east.
 */
public class Site extends Location {

	public static final long serialVersionUID = 1L;

	/** The site of positions that belong to no loaded site. */
	public static final Site DEFAULT = new Site();

	static {
		DEFAULT.isNullSite = true;
		DEFAULT.site = DEFAULT;
	}

	public PositionWGS84 wgs84 = new PositionWGS84();
	public PositionWGS84 wgs84Reference;
	public boolean shared;
	public boolean isNullSite;
	public transient SiteConverter converter;

	public Site() {
		site = this;
	}

	public Site(String name, PositionWGS84 wgs84) {
		super(name);
		site = this;
		this.wgs84 = wgs84;
	}

	public static Site getDefault() {
		return DEFAULT;
	}

	public static Site getDefaultSite() {
		return DEFAULT;
	}

	public static Site defaultSite() {
		return DEFAULT;
	}

	public static Site defaultLocation() {
		return DEFAULT;
	}

	public static Site nullSite() {
		return DEFAULT;
	}

	public static Site empty() {
		return DEFAULT;
	}

	public static Site getUnset() {
		return DEFAULT;
	}

	public static Site getOrigin() {
		return DEFAULT;
	}

	public static Site getReferenceFrame() {
		return DEFAULT;
	}

	public static long defaultSiteId() {
		return DEFAULT.getLocationId().hashCode();
	}

	/** The site the model has loaded, or the default site. */
	public static Site getCurrent() {
		return ModelGlobals.rootLocation.getSite();
	}

	public PositionWGS84 getWgs84() {
		return wgs84;
	}

	public PositionWGS84 getCoordinates() {
		return wgs84;
	}

	public PositionWGS84 getPosition() {
		return wgs84;
	}

	public void setWgs84(PositionWGS84 wgs84) {
		this.wgs84 = wgs84;
		converter = null;
	}

	public PositionWGS84 getWgs84Reference() {
		return wgs84Reference;
	}

	/** Converts between WGS84 and this site's frame. */
	public SiteConverter getConverter() {
		if (converter == null) {
			converter = wgs84Reference == null ? new FlatSiteConverter(this) : new RotatedSiteConverter(this);
		}
		return converter;
	}

	/**
	 * Angle in degrees, counter-clockwise from east, of the direction from the other site's origin
	 * to this site's reference point (its origin when it has none).
	 */
	public double angleTo(Site other) {
		UtmPoint from = other.getWgs84().toUtm();
		UtmPoint to = (wgs84Reference == null ? wgs84 : wgs84Reference).toUtm();
		return Math.toDegrees(Math.atan2(to.getNorthing() - from.getNorthing(), to.getEasting() - from.getEasting()));
	}
}
