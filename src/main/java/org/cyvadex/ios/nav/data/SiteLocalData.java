package org.cyvadex.ios.nav.data;

/** A position in a site's local frame, with the site's id. */
public class SiteLocalData extends Data {

	public static final long serialVersionUID = 1L;

	public double x, y, z;
	public String siteId;

	public SiteLocalData() {
		super(DataType.SITE_LOCAL);
		setTimeStamp(System.currentTimeMillis());
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}
}
