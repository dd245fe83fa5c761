package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.data.emp.ExtendedMeasurementPack;

/**
 * Source of measurement packs.
 */
public interface PackSource {

  /**
   * Returns the next measurement pack.
   * 
   * @return measurement pack
   */
  public ExtendedMeasurementPack nextPack();

}
