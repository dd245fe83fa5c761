package org.cyvadex.ios.nav.ref;

import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A WLAN station (access point) at a known position; ordered by MAC address.
 */
public class AccessPoint extends Position3D implements Comparable<AccessPoint> {

	public static final long serialVersionUID = 1L;

	public long mac;

	public AccessPoint(Site site) {
		super(site);
	}

	/** The MAC address is the point's id. */
	public long getId() {
		return mac;
	}

	public long getMac() {
		return mac;
	}

	/** The MAC address in hexadecimal, as the MAC lists write it. */
	public String getMacName() {
		return Long.toHexString(mac);
	}

	public void setMac(long mac) {
		this.mac = mac;
	}

	public void setX(float x) {
		this.x = x;
	}

	public void setY(float y) {
		this.y = y;
	}

	public void setZ(float z) {
		this.z = z;
	}

	public int compareTo(AccessPoint other) {
		return mac < other.mac ? -1 : mac == other.mac ? 0 : 1;
	}

	public String toString() {
		return getMacName() + " " + super.toString();
	}
}
