package org.cyvadex.ios.nav.api.pos;

import org.cyvadex.ios.common.api.IdentityBase;

public class PathPositionImpl extends IdentityBase implements PathPosition {

	public final float distance;
	public final float rotation;
	public final float relativeElevation;

	public PathPositionImpl(long id, float distance, float rotation, float relativeElevation) {
		super(id);
		this.distance = distance;
		this.rotation = rotation;
		this.relativeElevation = relativeElevation;
	}

}
