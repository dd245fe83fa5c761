package org.cyvadex.ios.nav.ref.locator.rpbased;

import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.ref.ReferencePoint;

/**
 * An interface for selecting candidate RPs for the following calculation.
 */
public interface CandidateSelector {
  
  /**
   * Returns candidates picked from {@code points} for the new measurement
   * @param mec the measurements
   * @param points reference points to pick from
   * @param copy whether the supplied points should be copied
   * @return the selected candidates
   */
  public abstract Candidate[] selectCandidates(
    MeasurementPack mec,
    ReferencePoint[] points, boolean copy);
  
  /**
   * Use this to select suitable candidates or prioritize candidates
   * @param newCandidate
   * @return true if this candidate has to be taken into account for further
   * steps
   */
  public abstract boolean accept(Candidate newCandidate);
  
  public abstract float getThreshold();

}
