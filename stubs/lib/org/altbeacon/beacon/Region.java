/* Stand-in for AltBeacon's region: a beacon matches when each identifier given (not null) is equal. */
package org.altbeacon.beacon;

import java.util.Arrays;
import java.util.List;

public class Region {
    private final String uniqueId;
    private final List<Identifier> identifiers;

    public Region(String uniqueId, Identifier id1, Identifier id2, Identifier id3) {
        this.uniqueId = uniqueId;
        identifiers = Arrays.asList(id1, id2, id3);
    }

    public String getUniqueId() { return uniqueId; }

    public boolean matchesBeacon(Beacon beacon) {
        for (int i = 0; i < identifiers.size(); i++) {
            Identifier want = identifiers.get(i);
            if (want != null && !want.equals(beacon.getIdentifier(i))) return false;
        }
        return true;
    }
}
