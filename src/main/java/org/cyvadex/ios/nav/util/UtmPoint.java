/*
 * Holds a UTM easting and northing with a numeric zone and a band string. toString formats them
 * using labels from a table built once at class load.
 */
package org.cyvadex.ios.nav.util;

public class UtmPoint {
    public static final String[] strings;
    public double easting;
    public double northing;
    public int zone;
    public String band;

    // Decodes the string table used by toString()
    static {
        // Each pass XORs the characters of encoded with a key that cycles through five values by
        // position modulo 5, interns the result and stores it in table[slot]. The state value
        // drives the passes so that slots 0 to 3 fill in order, and strings is set only after the
        // fourth pass.
        String[] table = new String[4];
        String encoded = "";
        int state = -1;
        int slot = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int keyIndex = pos % 5;
                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 36 : 24 : 124 : 47 : 98));
            }
            String decoded = new String(chars).intern();
            if (state != 0) {
                if (state != 1) {
                    if (state != 2) {
                        table[slot] = decoded;
                        encoded = "";
                        state = 0;
                        slot = 1;
                        continue;
                    }
                    table[slot] = decoded;
                    strings = table;
                    break;
                }
                table[slot] = decoded;
                encoded = "";
                state = 2;
                slot = 3;
            } else {
                table[slot] = decoded;
                encoded = "";
                state = 1;
                slot = 2;
            }
        }
    }

    /**
     * Unlike the two- and three-argument forms, this form starts with a non-null band.
     */
    public UtmPoint() {
        this(0.0, 0.0, 0, "");
    }

    /**
     * Leaves the zone at 0 and, through the three-argument constructor, the band null.
     * UtmProjection.toLatLon returns null for such a point unless setBand is called first.
     */
    public UtmPoint(double easting, double northing) {
        this(easting, northing, 0);
    }

    public UtmPoint(double easting, double northing, int zone) {
        this.easting = easting;
        this.northing = northing;
        this.zone = zone;
    }

    public UtmPoint(double easting, double northing, int zone, String band) {
        this.easting = easting;
        this.northing = northing;
        this.zone = zone;
        this.band = band;
    }

    public double getEasting() {
        return easting;
    }

    public void setEasting(double easting) {
        this.easting = easting;
    }

    public void setZone(int zone) {
        this.zone = zone;
    }

    public void setBand(String band) {
        this.band = band;
    }

    public double getNorthing() {
        return northing;
    }

    public void setNorthing(double northing) {
        this.northing = northing;
    }

    public int getZone() {
        return zone;
    }

    public String getBand() {
        return band;
    }

    @Override
    public String toString() {
        // The output order is strings[2], easting, strings[3], northing, strings[1], zone,
        // strings[0], band, so the labels must stay in these slots.
        return new StringBuilder(strings[2]).append(easting).append(strings[3]).append(northing).append(strings[1])
                .append(zone).append(strings[0]).append(band).toString();
    }
}
