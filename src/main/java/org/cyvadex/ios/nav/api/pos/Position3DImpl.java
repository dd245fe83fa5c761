package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.IdentityBase;

/**
 * The API's Position3D, identified by the id of the internal position it stands for.
 */
public class Position3DImpl extends IdentityBase implements Position3D {

	public final float x;
	public final float y;
	public final float z;
	public final String siteName;
	public final long timestamp;
	public final boolean valid;

	public Position3DImpl(long id, float x, float y, float z, String siteName, long timestamp, boolean valid) {
		super(id);
		this.x = x;
		this.y = y;
		this.z = z;
		this.siteName = siteName;
		this.timestamp = timestamp;
		this.valid = valid;
	}

	public String getSiteName() {
		return siteName;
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

	public long getTimeStamp() {
		return timestamp;
	}

	public boolean isValid() {
		return valid;
	}
}
