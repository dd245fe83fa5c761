/*
 * Declares a task that accepts GPS fixes, WLAN fixes, collected samples and transitions between
 * two positions, none of them tagged with a sample handle.
 */
package org.app.nav;

import org.cyvadex.ios.common.Task;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.pos.Position3D;

public interface PositionSink extends Task {

  void acceptGps(GPSData data);

  void acceptWlan(WLANData data);

  void acceptSample(DataCollection posAss);

  void acceptTransition(DataCollection posAss, Position3D begin, Position3D end);

}
