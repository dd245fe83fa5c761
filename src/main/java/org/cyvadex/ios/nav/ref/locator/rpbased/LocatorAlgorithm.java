package org.cyvadex.ios.nav.ref.locator.rpbased;

import java.util.List;

import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * An interface for calculating the location given a set of candidate RPs
 * and a new measurement pack. 
 */
public interface LocatorAlgorithm {

  /**
   * Returns the location of the object given this mec and a set of candidate
   * reference points.
   * @param mec the measurements
   * @param points set of candidate reference points
   * @return the new location, or null if none could be found
   */
  public abstract Position3D locate(MeasurementPack mec, List<ReferencePoint> points);

  /**
   * Returns the location of the object given this mec and a set of candidate
   * reference points.
   * @param mec the measurements
   * @param points set of candidate reference points
   * @return the new location, or null if none could be found
   */
  public abstract Position3D locate(
    MeasurementPack mec, 
    ReferencePoint[] points);
  
  public abstract void setActive(boolean status);
  
  /** 
   * @return the reference points of this algorithm, may be null
   */
  public abstract ReferencePoint[] getReferencePoints();
  
  /**
   * @return the nearest reference point, may be null
   */
  public abstract ReferencePoint getNearest();

  /**
   * Resets the algorithm's internal state.
   */
  public abstract void reset();
  
}
