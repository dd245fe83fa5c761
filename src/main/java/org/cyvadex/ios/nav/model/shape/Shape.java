package org.cyvadex.ios.nav.model.shape;

import java.io.Serializable;

import org.cyvadex.ios.nav.model.base.Entity;
import org.cyvadex.ios.nav.model.base.Locatable;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Point3D;
import org.cyvadex.ios.nav.pos.Position3D;

public abstract class Shape
implements Locatable, Serializable
{
	public static final long serialVersionUID = 1L;

	public static boolean debug;
	
	/**
	 * Composite shapes override setSite to pass the site on to their members.
	 */
	public Site site;

	public abstract Box2DH bounds();

	public Site getSite() {
		return site;
	}

	public void setSite(Site site)
	{
		this.site = site;
	}

	/**
	 * Tests coordinates only; the site is not considered.
	 */
	public abstract boolean contains(Point3D point);
	
	/**
	 * Returns whether the position is in this shape's site and its
	 * point lies within this shape.
	 */
	public final boolean contains(Position3D position)
		throws IllegalStateException
	{
		// A shape without a site throws rather than answering.
		Entity ss = site;
		if (ss == null)
			throw new IllegalStateException();
		
		//	if the physical spaces are different, we can't compare coorinates
		if (!ss.equals(position.site))
			return false;
		
		return contains(position.getPoint());
	}
	
	/**
	 * Inclusive z limits. Unbounded shapes report Integer.MAX_VALUE and Integer.MIN_VALUE.
	 */
	public abstract int maxZ();
	public abstract int minZ();
}
