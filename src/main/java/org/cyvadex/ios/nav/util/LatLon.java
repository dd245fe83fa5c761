package org.cyvadex.ios.nav.util;

/**
 * Model of the latitude / longitude values with a label.
 */
public class LatLon {

    static public boolean debugMode;
    public static boolean flowFlag;
    public static final String[] strings;
    public double latitude;
    public double longitude;
    public String label;

    // Decodes the string table used by toString()
    static {
        String[] table = new String[3];
        String encoded = "";
        int state = -1;
        int slot = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int keyIndex = pos % 5;
                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 11 : 9 : 103 : 97 : 40));
            }
            String decoded = new String(chars).intern();
            if (state != 0) {
                if (state != 1) {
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
            state = 1;
            slot = 2;
        }
    }

    /**
     * Constructor to create a Location. If a Location is not
     * instantiated with any values, it will be defaulted to
     * latitude and longitude 0. The label field will be an
     * empty String, not null.
     */
    public LatLon() {
        this(0, 0, "");
    }

    public LatLon(double latitude, double longitude) {
        this(latitude, longitude, "");
    }

    public LatLon(double latitude, double longitude, String label) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.label = label;
    }

    /**
     * Get the latitude value of the location
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Get the longitude value of the location
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Set the location's latitude value
     *
     * @param latitude
     */
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    /**
     * Set the location's longitude value
     *
     * @param longitude
     */
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return new StringBuilder(strings[0]).append(latitude).append(strings[2]).append(longitude).append(strings[1])
                .append(label).toString();
    }
}
