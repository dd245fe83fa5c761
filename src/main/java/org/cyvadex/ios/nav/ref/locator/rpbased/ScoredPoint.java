/*
 * Mutable pairing of a reference point with a score for a NeighbourPointLocator, ordered by
 * ascending score so that sorting puts the lowest score first.
 */
package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.ref.ReferencePoint;

public class ScoredPoint
  implements Comparable<ScoredPoint>
{
  public float score;
  public ReferencePoint point;
  public final NeighbourPointLocator owner;

  public ScoredPoint(NeighbourPointLocator locator)
  {
    this.owner = locator;
  }

  public static void setScore(ScoredPoint scored, float score) {
    scored.score = score;
  }

  public static void setPoint(ScoredPoint scored, ReferencePoint point) {
    scored.point = point;
  }

  public static ReferencePoint getPoint(ScoredPoint scored) {
    return scored.point;
  }

  @Override
  public int compareTo(ScoredPoint pnt) {
    float dif = this.score - pnt.score;
    return dif > 0.0F ? 1 : dif < 0.0F ? -1 : 0;
  }

}
