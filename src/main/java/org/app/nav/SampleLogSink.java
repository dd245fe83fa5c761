/*
 * Declares the logging task that PositionLogger implements, taking the same kinds of GPS, WLAN,
 * sample and transition data as PositionSink, each tagged with the TypedRecord of its sample.
 */
package org.app.nav;

import org.cyvadex.ios.common.Task;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.pos.Position3D;

public interface SampleLogSink extends Task {

  void logGpsPosition(TypedRecord sample, GPSData position);

  void logWlanPosition(TypedRecord sample, WLANData position);

  void logSample(TypedRecord sample, DataCollection position);

  /**
   * begin and end bound the transition; PositionLogger also handles a null end.
   */
  void logTransition(TypedRecord sample, DataCollection posAss,
      Position3D begin, Position3D end);

}
