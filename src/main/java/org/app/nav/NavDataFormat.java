/*
 * Builds text forms of navigation values by joining labels from a strings table with field values,
 * usually closing each fragment with strings[3]. The values are positions, typed records, blend
 * weights, sensor readings, locations and whole data collections. The composite formatters reuse
 * the simple ones: a collection hands each reading to the formatter for its type, and blend
 * weights hand each key to formatRecord. The static initializer fills the table by passing each
 * entry through prepare and then decode, and it reads useEncryption once from ConfigManager.store.
 */
package org.app.nav;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvadex.ios.nav.data.Data;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.data.DataType;
import org.cyvadex.ios.nav.data.GPSData;
import org.cyvadex.ios.nav.data.MUSICData;
import org.cyvadex.ios.nav.data.RSSData;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionCodec;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.common.ConfigDefaults;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;

/**
 * Data formatting utility.
 */
public final class NavDataFormat {

    /**
     * String constants
     */
    public static final String[] strings;

    /**
     * Whether the serialized position code is appended to a formatted position
     */
    public static final boolean useEncryption;

    /**
     * Formats a position.
     *
     * @param pos a position
     * @return formatted position.
     */
    public static String format(Position3D pos) {
        // The default site is matched by identity, and a position on it gets the same strings[6]
        // text as a null position.
        if (pos == null || Site.defaultSite() == pos.getSite()) {
            return strings[6];
        }

        // Fields are written in a fixed order: x, y, altitude, the formatted site, elevation,
        // timestamp, then strings[3].
        String res = new StringBuilder(strings[7]
        ).append(pos.getX()
        ).append(""
        ).append(pos.getY()
        ).append(""
        ).append(pos.getAltitude()
        ).append(""
        ).append(format(pos.getSite())
        ).append(""
        ).append(pos.elevation
        ).append(""
        ).append(pos.timestamp
        ).append(strings[3]).toString();

        // The serialized code goes after the closing strings[3]; when PositionCodec returns null,
        // the text is left as it was.
        if (useEncryption) {
            String code = PositionCodec.serialize(pos);
            if (code != null) {
                res = new StringBuilder(res).append(""
                ).append(code).toString();
            }
        }

        return res;
    }

    /**
     * Formats a position.
     *
     * @param pos a position
     * @return formatted position.
     */
    public static String format(PositionWGS84 pos) {
        if (pos == null) {
            return strings[6];
        }

        String res = new StringBuilder(strings[17]
        ).append(pos.getLatitude()
        ).append("").toString();

        // A hemisphere marker follows the latitude according to isSouth, and another follows the
        // longitude according to isWest.
        if (pos.isSouth()) {
            res += "";
        } else {
            res += "";
        }

        res += ("" + pos.getLongitude() + "");

        if (pos.isWest()) {
            res += "";
        } else {
            res += "";
        }

        res += ("" + pos.isValid + strings[3]);

        return res;
    }

    /**
     * Formats a typed record: by its code when it is of the coded kind,
     * otherwise by its name.
     *
     * @param rec a typed record
     * @return formatted record, or null for a coded record without code
     */
    public static String formatHandle(TypedRecord rec) {

        // A null result comes only from a CODED record whose code is null, so callers must handle
        // it; a null record gets strings[2] instead.
        if (rec == null) {
            return strings[2];
        }

        String res;
        if (rec.getKind() == Kind3.CODED) {
            // Coded record
            String code = rec.getCode();
            if (code == null) {
                return null;
            }
            res = new StringBuilder(strings[1]
            ).append(code
            ).append(strings[3]).toString();
        } else {
            res = new StringBuilder(strings[0]
            ).append(rec.getName()
            ).append(strings[3]).toString();
        }

        return res;
    }

    /**
     * Formats blend weights.
     *
     * @param bw blend weights
     * @return string representation of the blend weights
     */
    public static String format(BlendWeights bw) {

        // Null weights give the fixed strings[12] text rather than an empty list.
        if (bw == null) {
            return strings[12];
        }

        int size = bw.size();
        Map<TypedRecord, Float> weights = bw.getWeights();

        String res = new StringBuilder(strings[11]
        ).append(size).toString();

        // for each record:
        for (Iterator<TypedRecord> it = weights.keySet().iterator(); it.hasNext(); ) {
            TypedRecord dt = it.next();

            // write record basic data
            res = res + "";
            res = res + formatRecord(dt);

            // write value
            Float fval = weights.get(dt);
            // A key mapped to null is written without a value, so the entry shows only the record
            // text.
            if (fval != null) {
                res = res + "" + fval;
            }
        }

        res = res + strings[3];

        return res;
    }

    /**
     * Formats a typed record by its code.
     *
     * @param rec a typed record
     * @return formatted record
     */
    public static String formatRecord(TypedRecord rec) {

        // rec must be non-null, because this method has no null branch. Unlike formatHandle, it
        // always writes the code form, whatever the record's kind.
        return new StringBuilder(strings[1]
        ).append(rec.getCode()
        ).append(strings[3]).toString();
    }

    /**
     * Formats a float value.
     *
     * @param f a float value
     * @return formatted value
     */
    public static String format(float f) {

        return new StringBuilder(strings[10]
        ).append(f
        ).append(strings[3]).toString();
    }

    /**
     * Formats <code>WLANData</code>.
     *
     * @param data <code>WLANData</code>
     * @return formatted <code>WLANData</code>
     */
    public static String format(WLANData data) {
        // data must be non-null, and getRssValues must be at least as long as getIds, because both
        // arrays are read with the same index. For example, two ids give strings[5], the count 2,
        // two id/value pairs that each open with strings[4] and close with strings[3], and then
        // the timestamp.
        long[] vids = data.getIds();
        float[] rssVal = data.getRssValues();

        String res;

        // write vector size
        int len = vids.length;
        res = new StringBuilder(strings[5]).append(len).toString();

        // write data
        for (int i = 0; i < len; i++) {
            // write id and rss value
            res = res + strings[4]
                    + vids[i] + ""
                    + rssVal[i] + strings[3];
        }
        res = res + ""
                + data.getTimestamp()
                + strings[3];
        return res;
    }

    /**
     * Formats <code>GPSData</code>.
     *
     * @param data <code>GPSData</code>
     * @return formatted <code>GPSData</code>
     */
    public static String format(GPSData data) {

        // Null gives an empty string, whereas the position formatters return strings[6].
        if (data == null) {
            return "";
        }

        // The fields follow strings[20] in a fixed order, from latitude through status, and end
        // with the timestamp and strings[3].
        String res = strings[20];

        res += (data.getLatitude() + "");
        res += (data.getLongitude() + "");
        res += (data.getAltitude() + "");
        res += (data.getAccuracy() + "");

        res += (data.getSpeed() + "");
        res += (data.getCourse() + "");
        res += (data.getSatelliteCount() + "");
        res += (data.getHdop() + "");
        res += (data.getVdop() + "");
        res += (data.getPdop() + "");
        res += (data.getFixQuality() + "");
        res += (data.getFixMode() + "");
        res += (data.getGeoidSeparation() + "");
        res += (data.getStatus() + "");

        res += (data.getTimestamp() + strings[3]);

        return res;
    }

    /**
     * Formats <code>MUSICData</code>.
     *
     * @param data <code>MUSICData</code>
     * @return formatted <code>MUSICData</code>
     */
    public static String format(MUSICData data) {

        if (data == null) {
            return "";
        }

        // The four arrays are read in parallel with the same index. getSubIds, getSpectra and
        // getAngles must therefore each have at least as many entries as getIds.
        long[] vids = data.getIds();
        long[] subids = data.getSubIds();
        float[][] tvals = data.getSpectra();
        float[][] avals = data.getAngles();

        StringBuilder res = new StringBuilder(strings[19]
        ).append(vids.length);

        // Each entry writes its id, sub-id, spectrum length and spectrum values, then the angle
        // count and angle values. For example, 3 spectrum values and 2 angles give 3, three
        // numbers, 2, two numbers, then strings[3].
        for (int i = 0; i < vids.length; i++) {
            int numAngles = tvals[i].length;

            res.append(strings[18]).append(vids[i]
            ).append("").append(subids[i]
            ).append("").append(numAngles);

            for (int j = 0; j < numAngles; j++) {
                res.append("").append(tvals[i][j]);
            }

            int numPaths = avals[i].length;
            res.append("").append(numPaths);

            for (int j = 0; j < numPaths; j++) {
                res.append("").append(avals[i][j]);
            }

            res.append(strings[3]);
        }

        res.append("").append(data.getTimestamp()).append(strings[3]);

        return res.toString();
    }

    /**
     * Formats <code>RSSData</code>.
     *
     * @param data <code>RSSData</code>
     * @return formatted <code>RSSData</code>
     */
    public static String format(RSSData data) {

        if (data == null) {
            return "";
        }

        // As with MUSIC data, getBssids and getRssValues must be at least as long as getGroupIds.
        // Each group writes its own count before its values, because rows are measured one by one.
        long[] bgids = data.getGroupIds();
        long[] bssids = data.getBssids();
        float[][] rssval = data.getRssValues();

        StringBuilder res = new StringBuilder(strings[8]
        ).append(bgids.length);

        for (int i = 0; i < bgids.length; i++) {
            int numRss = rssval[i].length;

            res.append(strings[9]).append(bgids[i]
            ).append("").append(bssids[i]
            ).append("").append(numRss);

            for (int j = 0; j < numRss; j++) {
                res.append("").append(rssval[i][j]);
            }

            res.append(strings[3]);
        }

        res.append("").append(data.getTimestamp()).append(strings[3]);

        return res.toString();
    }

    /**
     * Formats a location.
     *
     * @param loc location to format
     * @return formatted location
     */
    public static String format(Location loc) {
        // Null gives strings[14]. A location whose getSite is identical to the default site's
        // gives strings[13]. Any other location writes its site's toString between strings[15] and
        // strings[3].
        if (loc == null) {
            return strings[14];
        }

        String res;

        if (loc.getSite() == Site.defaultSite().getSite()) {
            return strings[13];
        } else {
            res = strings[15] + loc.getSite().toString() + strings[3];
        }

        return res;
    }

    /**
     * Formats a <code>DataCollection</code>.
     *
     * @param col data collection
     * @return formatted data collection
     */
    public static String format(DataCollection col) {
        if (col == null) {
            return "";
        }

        // Readings are gathered per type into separate builders. The output therefore always lists
        // WLAN, then GPS, then RSS, then MUSIC, whatever order the map's key set yields.
        Map<DataType, List<Data>> dmap = col.getData();
        Set<DataType> dtypes = dmap.keySet();

        StringBuilder wlanList = new StringBuilder(); // of wlan
        int wlanNum = 0;

        StringBuilder rssList = new StringBuilder(); // of rss
        int rssNum = 0;

        StringBuilder musicList = new StringBuilder(); // of music
        int musicNum = 0;

        StringBuilder gpsList = new StringBuilder(); // of gps
        int gpsNum = 0;

        // For each kind:
        DataType type;
        List<Data> originals;
        for (Iterator<DataType> it = dtypes.iterator(); it.hasNext(); ) {
            type = it.next();
            originals = dmap.get(type);
            // Types other than these four are skipped and add nothing to the count. Each list
            // element is cast to the class that matches its key, so a mismatched element throws
            // ClassCastException.
            if (type == DataType.WLAN) {
                // WLAN
                wlanNum = originals.size();
                // Write each Data
                for (int i = 0; i < originals.size(); i++) {
                    wlanList.append("").append(format((WLANData) originals.get(i)));
                }
            } else if (type == DataType.GPS) {
                // GPS
                gpsNum = originals.size();
                for (int i = 0; i < originals.size(); i++) {
                    gpsList.append("").append(format((GPSData) originals.get(i)));
                }
            } else if (type == DataType.MUSIC) {
                // MUSIC
                musicNum = originals.size();
                for (int i = 0; i < originals.size(); i++) {
                    musicList.append("").append(format((MUSICData) originals.get(i)));
                }
            } else if (type == DataType.RSS) {
                // RSSData
                rssNum = originals.size();
                for (int i = 0; i < originals.size(); i++) {
                    rssList.append("").append(format((RSSData) originals.get(i)));
                }
            }
        }

        // The total is the sum of the four list sizes; for example, 2 WLAN readings and 1 GPS
        // reading give 3.
        int recNum = wlanNum + gpsNum + rssNum + musicNum;

        String res = new StringBuilder(strings[16]
        ).append(recNum
        ).append(wlanList.toString()
        ).append(gpsList.toString()
        ).append(rssList.toString()
        ).append(musicList.toString()
        ).append("").append(col.getTimestamp()).append(strings[3]).toString();

        return res;
    }

    /**
     * Decodes an XOR-obfuscated string.
     *
     * @param chars characters to decode
     * @return the decoded, interned string
     */
    public static String decode(char[] chars) {

        // Decodes in place: the caller's array is overwritten before it becomes a string, so the
        // array holds the decoded characters afterwards.
        for (int i = 0, len = chars.length; i < len; i++) {
            char c = chars[i];
            switch (i % 5) {
                case 0:
                    c = (char) (c ^ 0x77);
                    break;
                case 1:
                    c = (char) (c ^ 0x40);
                    break;
                case 2:
                    c = (char) (c ^ 0x7B);
                    break;
                case 3:
                    c = (char) (c ^ 0x5);
                    break;
                case 4:
                    c = (char) (c ^ 0xE);
                    break;
            }
            chars[i] = c;
        }

        return new String(chars).intern();
    }

    /**
     * Converts an encoded string to characters for decoding; a one-character
     * string gets its character pre-masked.
     *
     * @param s string to prepare
     * @return an array of characters that contain the string
     */
    public static char[] prepare(String s) {
        // Only one-character input is altered here. Its character is XORed with 0xE, and decode
        // later applies 0x77 at index 0, so it ends up XORed with both keys.
        char[] res = s.toCharArray();
        if (res.length == 1) {
            res[0] ^= 0xE;
        }
        return res;
    }

    static {
        // Runs once, when the class is initialized, so every formatter can read the table and the
        // flag. useEncryption then stays fixed for as long as the class is loaded.
        strings = new String[21];
        strings[0] = decode(prepare(""));
        strings[1] = decode(prepare(""));
        strings[2] = decode(prepare(""));
        strings[3] = decode(prepare(""));
        strings[4] = decode(prepare(""));
        strings[5] = decode(prepare(""));
        strings[6] = decode(prepare(""));
        strings[7] = decode(prepare(""));
        strings[8] = decode(prepare(""));
        strings[9] = decode(prepare(""));
        strings[10] = decode(prepare(""));
        strings[11] = decode(prepare(""));
        strings[12] = decode(prepare(""));
        strings[13] = decode(prepare(""));
        strings[14] = decode(prepare(""));
        strings[15] = decode(prepare(""));
        strings[16] = decode(prepare(""));
        strings[17] = decode(prepare(""));
        strings[18] = decode(prepare(""));
        strings[19] = decode(prepare(""));
        strings[20] = decode(prepare(""));
        // Boolean.valueOf yields true only for the text "true", in any letter case; any other
        // stored value leaves the serialized code off. ConfigDefaults.FLAG_VALUE is used when the
        // key is unset.
        useEncryption = Boolean.valueOf(
                ConfigManager.store.read(decode(prepare("")), ConfigDefaults.FLAG_VALUE)
        ).booleanValue();
    }
}
