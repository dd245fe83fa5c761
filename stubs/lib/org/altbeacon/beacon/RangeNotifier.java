/* Stand-in for AltBeacon's ranging callback: the beacons seen in a region during one scan cycle. */
package org.altbeacon.beacon;

import java.util.Collection;

public interface RangeNotifier {
    void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region);
}
