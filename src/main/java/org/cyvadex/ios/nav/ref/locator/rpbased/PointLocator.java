/*
 * Contract for a locator bound to a fingerprint space: it reports its space and whether a map is
 * covered, gives a distance between two positions, and picks reference points near a position from
 * a sample array, either k of them or by its own rule.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.List;

import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.Fingerprint;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public abstract interface PointLocator
{
  public abstract Fingerprint getSpace();

  public abstract boolean covers(Fingerprint map);

  public abstract double distance(Position3D pos1, Position3D pos2);

  public abstract List<ReferencePoint> findNearestK(Position3D position, ReferencePoint[] samples, int k);

  public abstract List<ReferencePoint> findNearest(Position3D position, ReferencePoint[] samples);

}
