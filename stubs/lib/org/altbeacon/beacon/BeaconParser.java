/*
 * Stand-in for AltBeacon's parser of advertisement layouts such as "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24":
 * byte ranges counted from the manufacturer id's first byte; m = matching bytes, i = identifiers, p = power.
 */
package org.altbeacon.beacon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BeaconParser {
    private int matchStart = -1, matchEnd;
    private byte[] match;
    private final List<int[]> identifierRanges = new ArrayList<>();
    private int powerOffset = -1;

    public BeaconParser setBeaconLayout(String layout) {
        for (String term : layout.split(",")) {
            String[] kv = term.split(":");
            String[] range = kv[1].split("=")[0].split("-");
            int start = Integer.parseInt(range[0]), end = Integer.parseInt(range[1]);
            switch (kv[0]) {
                case "m":
                    matchStart = start;
                    matchEnd = end;
                    String hex = kv[1].split("=")[1];
                    match = new byte[hex.length() / 2];
                    for (int i = 0; i < match.length; i++) match[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
                    break;
                case "i":
                    identifierRanges.add(new int[]{start, end});
                    break;
                case "p":
                    powerOffset = start;
                    break;
                default:
                    break;
            }
        }
        return this;
    }

    /** The beacon in manufacturer data (manufacturer id first, little-endian), or null when it does not match. */
    public Beacon fromManufacturerData(byte[] data, int rssi) {
        if (matchStart < 0 || data.length <= matchEnd
                || !Arrays.equals(Arrays.copyOfRange(data, matchStart, matchEnd + 1), match)) return null;
        List<Identifier> ids = new ArrayList<>();
        for (int[] r : identifierRanges) {
            if (data.length <= r[1]) return null;
            ids.add(new Identifier(Arrays.copyOfRange(data, r[0], r[1] + 1)));
        }
        int power = powerOffset >= 0 && powerOffset < data.length ? data[powerOffset] : 0;
        return new Beacon(ids, rssi, power);
    }
}
