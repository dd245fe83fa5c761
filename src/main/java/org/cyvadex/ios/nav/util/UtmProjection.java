/*
 * Projects latitude/longitude to UTM and back. Each direction builds an argument array from the
 * decoded table and the zone number, then calls foo.Projections.create and its forward or inverse.
 * toUtm derives the zone from the longitude and stores it with a band in the returned point, so
 * that point can be passed to toLatLon directly. LatLon.debugMode changes which argument array is
 * chosen, and in toUtm it also increments AbstractService.instanceCount.
 */
package org.cyvadex.ios.nav.util;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.gui.Point2;

public final class UtmProjection {
    public static final String[] strings;

    // Decodes the string table holding the projection arguments
    static {
        // Uses the same XOR decoding as the other tables, with its own five-value key. The switch
        // steps state from -1 through 7, filling slots 0 to 8 in order, and publishes strings only
        // once slot 8 is filled.
        String[] table = new String[9];
        String encoded = "";
        int state = -1;
        int slot = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int keyIndex = pos % 5;
                chars[pos] = (char) (ch ^ (keyIndex != 0 ? keyIndex != 1 ? keyIndex != 2 ? keyIndex != 3 ? 105 : 106 : 27 : 90 : 93));
            }
            String decoded = new String(chars).intern();
            switch (state) {
                case 0:
                    table[slot] = decoded;
                    encoded = "";
                    state = 1;
                    slot = 2;
                    continue;
                case 1:
                    table[slot] = decoded;
                    encoded = "";
                    state = 2;
                    slot = 3;
                    continue;
                case 2:
                    table[slot] = decoded;
                    encoded = "";
                    state = 3;
                    slot = 4;
                    continue;
                case 3:
                    table[slot] = decoded;
                    encoded = "";
                    state = 4;
                    slot = 5;
                    continue;
                case 4:
                    table[slot] = decoded;
                    encoded = "";
                    state = 5;
                    slot = 6;
                    continue;
                case 5:
                    table[slot] = decoded;
                    encoded = "";
                    state = 6;
                    slot = 7;
                    continue;
                case 6:
                    table[slot] = decoded;
                    slot = 8;
                    encoded = "";
                    state = 7;
                    continue;
                case 7:
                    table[slot] = decoded;
                    strings = table;
                    break;
                default:
                    table[slot] = decoded;
                    encoded = "";
                    state = 0;
                    slot = 1;
                    continue;
            }
            // The break in case 7 leaves only the switch; this break ends the loop, while every
            // other case continues it.
            break;
        }
    }

    public static UtmPoint toUtm(LatLon latLonObj) {
        boolean debug = LatLon.debugMode;
        // Computes a six-degree zone number from the longitude: 13.4 gives ceil(193.4/6) = 33,
        // -177 gives 1, and exactly -180 gives 0.
        int lngDegrees = (int) Math.ceil((latLonObj.getLongitude() + 180.0) / 6.0);
        String zone;
        if (latLonObj.getLatitude() >= 0.0) {
            zone = "";
        } else {
            zone = "";
        }
        String[] projArgs = null;
        chooseArgs:
        {
            // When the first test passes, it builds six arguments and stops unless debugMode is
            // set. In that case control falls into the second block, and a match there replaces
            // them with seven arguments.
            if ("".equalsIgnoreCase(zone) || strings[6].equalsIgnoreCase(zone)) {
                projArgs = new String[6];
                projArgs[0] = strings[4];
                projArgs[1] = new StringBuilder(strings[8]).append(lngDegrees).toString();
                projArgs[2] = strings[1];
                projArgs[3] = strings[3];
                projArgs[4] = strings[5];
                projArgs[5] = strings[2];
                if (!debug) {
                    break chooseArgs;
                }
                AbstractService.instanceCount++;
            }
            if ("".equalsIgnoreCase(zone) || strings[0].equalsIgnoreCase(zone)) {
                projArgs = new String[7];
                projArgs[0] = strings[4];
                projArgs[1] = new StringBuilder(strings[8]).append(lngDegrees).toString();
                projArgs[2] = strings[7];
                projArgs[3] = strings[1];
                projArgs[4] = strings[3];
                projArgs[5] = strings[5];
                projArgs[6] = strings[2];
            }
        }
        // forward takes x as longitude and y as latitude, and its x and y come back as easting and
        // northing.
        Point2 pointUtm = foo.Projections.create(projArgs).forward(
                new Point2(latLonObj.getLongitude(), latLonObj.getLatitude()), new Point2());

        UtmPoint utmReturn = new UtmPoint();
        utmReturn.setEasting(pointUtm.getX());
        utmReturn.setNorthing(pointUtm.getY());
        // The zone keeps the computed number and the band keeps the string, which toLatLon needs
        // to rebuild the same arguments.
        utmReturn.setZone(lngDegrees);
        utmReturn.setBand(zone);
        return utmReturn;
    }

    public static LatLon toLatLon(UtmPoint utm) {
        String zone = utm.getBand();
        String[] projArgs = null;

        // A null band, as left by UtmPoint's two- and three-argument constructors, yields null
        // instead of a position.
        if (zone == null) {
            return null;
        }

        int lngDegrees = utm.getZone();
        chooseArgs:
        {
            // Uses the same selection as toUtm, keyed on the stored band, but does not touch
            // instanceCount. If the band matches neither test, projArgs stays null.
            if ("".equalsIgnoreCase(zone) || strings[6].equalsIgnoreCase(zone)) {
                projArgs = new String[6];
                projArgs[0] = strings[4];
                projArgs[1] = new StringBuilder(strings[8]).append(lngDegrees).toString();
                projArgs[2] = strings[1];
                projArgs[3] = strings[3];
                projArgs[4] = strings[5];
                projArgs[5] = strings[2];
                if (!LatLon.debugMode) {
                    break chooseArgs;
                }
            }
            if ("".equalsIgnoreCase(zone) || strings[0].equalsIgnoreCase(zone)) {
                projArgs = new String[7];
                projArgs[0] = strings[4];
                projArgs[1] = new StringBuilder(strings[8]).append(lngDegrees).toString();
                projArgs[2] = strings[7];
                projArgs[3] = strings[1];
                projArgs[4] = strings[3];
                projArgs[5] = strings[5];
                projArgs[6] = strings[2];
            }
        }
        Point2 pointUtm = foo.Projections.create(projArgs).inverse(
                new Point2(utm.getEasting(), utm.getNorthing()), new Point2());

        LatLon latLonEnd = new LatLon();
        // The inverse returns longitude in x and latitude in y, so they are swapped back into
        // LatLon's fields.
        latLonEnd.setLongitude(pointUtm.getX());
        latLonEnd.setLatitude(pointUtm.getY());
        return latLonEnd;
    }
}
