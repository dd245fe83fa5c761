/*
 * Declares a component that returns the WLAN or GPS data recorded for a given timestamp.
 */
package org.app.nav;

import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.WLANData;

public interface PositionLookup extends Component {

	WLANData lookupWlan(long timestamp);

	GPSData lookupGps(long timestamp);

}
