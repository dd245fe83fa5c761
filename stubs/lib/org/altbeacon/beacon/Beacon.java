/* Stand-in for AltBeacon's beacon: identifiers, signal strength and transmit power of one advertisement. */
package org.altbeacon.beacon;

import java.util.List;

public class Beacon {
    private final List<Identifier> identifiers;
    private final int rssi, txPower;

    public Beacon(List<Identifier> identifiers, int rssi, int txPower) {
        this.identifiers = identifiers;
        this.rssi = rssi;
        this.txPower = txPower;
    }

    public Identifier getIdentifier(int i) { return i < identifiers.size() ? identifiers.get(i) : null; }

    public Identifier getId1() { return getIdentifier(0); }

    public Identifier getId2() { return getIdentifier(1); }

    public Identifier getId3() { return getIdentifier(2); }

    public List<Identifier> getIdentifiers() { return identifiers; }

    public int getRssi() { return rssi; }

    public int getTxPower() { return txPower; }
}
