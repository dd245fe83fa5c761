package org.cyvadex.ios.nav.tool;

import org.cyvadex.ios.nav.pos.Position3D;

/**
 * A position with a timestamp.
 */
public interface TimedPosition {

  /**
   * Returns timestamp connected to position.
   * 
   * @return timestamp
   */
  long getTimestamp();

  /**
   * Returns current position.
   * 
   * @return position triplet
   */
  Position3D getPosition();

}
