/*
 * Plugin contract for moving between local 3D positions, WGS84 coordinates, record pairs and
 * locations. NavigationService implements it, answering only the WGS84 conversions and returning
 * null or zero for the rest.
 */
package org.app.nav;

import org.cyvadex.ios.common.Plugin;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Position converter
 * 
 */
public interface PositionConverter extends  Plugin {
	
	public Location toLocation(PositionWGS84 wgs);
	
	public float getHeight(Position3D pos);
	
	public Position3D getOffset(TypedRecord rec, TypedRecord entity);
	
	public PositionWGS84 toWgs84(Position3D offset);
	
	public PositionWGS84 toWgs84Corrected(Position3D offset);
	
	public Location locate(Position3D curr);
	
	public Location locateBetween(TypedRecord rec1, TypedRecord rec2);
	
	public PositionWGS84 interpolate(TypedRecord pre, TypedRecord post);
	
	public BlendWeights getSegment(Position3D position);

}
