/*
 * Shape that contains every point across the full int z range. It has no finite box, so bounds
 * returns null. A shared INSTANCE is provided.
 */
package org.cyvadex.ios.nav.model.shape;

import org.cyvadex.ios.nav.pos.Point3D;

public final class InfiniteShape extends Shape {
	
	public static final long serialVersionUID = 1L;
	
	public static final InfiniteShape INSTANCE = new InfiniteShape();

	@Override
	public Box2DH bounds() {
		return null;
	}

	@Override
	public boolean contains(Point3D point) {
		return true;
	}

	@Override
	public int maxZ() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int minZ() {
		return Integer.MIN_VALUE;
	}
}
