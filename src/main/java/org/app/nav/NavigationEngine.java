package org.app.nav;

import org.cyvadex.ios.common.Plugin;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public interface NavigationEngine extends Plugin {
  Location getLocationAt(Position3D pos);

  Location getLocationOf(TypedRecord record);

  Location getLocation();

  Position3D getPosition();

  Position3D getPositionOf(TypedRecord record);

  PositionWGS84 getWgs84Position();

  PositionWGS84 getWgs84PositionOf(TypedRecord record);

  Location toLocation(PositionWGS84 position);

  Position3D toPosition3D(PositionWGS84 position);

  PositionWGS84 toGeodetic(Position3D position);

  PositionWGS84 toWgs84(Position3D position);

  float distanceTo(Position3D position);

  float getSpeedAt(Position3D waypoint);

  TypedRecord getCurrentId();

  TypedRecord lookupByName(String string);

  boolean assign(TypedRecord item, PositionListener listener);

  boolean unassign(TypedRecord item, PositionListener listener);

  boolean addTrack(LocationListener listener);

  boolean addRoute(PositionListener listener);

  boolean removeTrack(LocationListener listener);

  boolean removeRoute(PositionListener listener);

  BlendWeights toProjection(Position3D position);
}
