/*
 * Turns a 3D position into fixed-layout text lines that end in a checksum. Each formatter converts
 * the position to WGS84 and formats its timestamp with a date pattern. It writes latitude and
 * longitude as whole degrees followed by minutes, both padded to fixed widths by pad.
 * formatPositionWithAltitude also appends the motion state, the altitude shifted by a configured
 * offset, and a configured accuracy. appendChecksum then adds a two-digit hex XOR of the whole
 * line, and all literal parts come from the strings table built in the static block.
 */
package org.cyvadex.ios.nav.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public final class PositionFormatter {

    /**
     * While verbose is zero, XORs every character of data in order and returns the result as two
     * uppercase hex digits; for "AB", 0x41 ^ 0x42 = 0x03 gives "03", and an empty string gives
     * "00".
     */
    public static String checksum(String data) {
        int out;
        int len = verbose;
        int i = 0;
        if (len != 0) {
            out = 0 ^ data.charAt(i);
            i++;
        } else {
            out = 0;
        }
        for (;;i++){
            if (i >= data.length()) {
                if (len == 0) {
                    return String.format("%02X", out);
                }
            } else {
                out ^= data.charAt(i);
            }
        }
    }

    /**
     * Splits string into an integer part and a decimal part by removing matches of strings[15] and
     * strings[14]. It fills up to beforeDecimalChars positions ahead of the integer part, and
     * after the decimals fills up to afterDecimalChars positions. Only the verbose-zero path
     * returns.
     */
    public static String pad(String string, int beforeDecimalChars, int afterDecimalChars, String orientation){
        int cnt = verbose;
        String strint = string.replaceAll(PositionFormatter.strings[15], "");
        String decimals = string.replaceAll(PositionFormatter.strings[14], "");
        // i and j start at the current lengths, so a part already as long as its width gets no
        // filler.
        int i = strint.length();
        int j = decimals.length();
        StringBuilder sb = new StringBuilder();
        if (cnt != 0){
            AbstractService.instanceCount++;
            sb.append("");
            i++;
        }
        while (true){
            for (; i<beforeDecimalChars; i++){
                sb.append("");
            }
            sb.append(strint);
            sb.append(orientation);
            sb.append(decimals);
            if (cnt == 0){
                if (cnt != 0){
                    sb.append("");
                    j++;
                }
                for (; j<afterDecimalChars; j++){
                    sb.append("");
                }
                return sb.toString();
            }
            i = j + 1;
        }
    }

    /**
     * Returns null for a null position; otherwise builds the line from the time part, latitude,
     * longitude and date part, and finishes it with appendChecksum.
     */
    public static String formatPosition(Position3D position){
        long tst;
        if (position==null) return null;
        PositionWGS84 pos = position.toWGS84();
        // The timestamp goes to a String and back to a long unchanged, so dt is the position's own
        // epoch-millisecond time.
        String olatstr, ts = String.valueOf((tst=position.timestamp));
        tst = Long.valueOf(ts).longValue();
        Date dt = new Date(tst);
        SimpleDateFormat fmt = new SimpleDateFormat(PositionFormatter.strings[2]);
        String formatted = fmt.format(dt);
        // The formatted date is cut two ways: removing strings[6] matches leaves the time part,
        // and removing strings[12] matches leaves the date part.
        String timestamp = formatted.replaceAll(PositionFormatter.strings[6], "");
        String date = formatted.replaceAll(PositionFormatter.strings[12], "");
        float latitude = pos.getLatitude();
        // Latitude 48.5 gives whole degrees 48 and minutes 0.5 * 60 = 30.0. A negative latitude
        // gives a negative remainder too, since Java's % keeps the sign of the dividend.
        olatstr = String.valueOf((int)latitude);
        String tz = String.format(PositionFormatter.strings[10], (latitude % 1) * 60.0);
        tz = olatstr + pad(tz,2,4, "");
        // Minutes are padded to 2 integer and 4 decimal places first, then the whole value to 4
        // and 4; longitude uses 5 integer places because it can reach three-digit degrees.
        String slat = pad(tz,4,4, "");
        float longitude = pos.getLongitude();
        String olongstr = String.valueOf((int)longitude);
        String tz2 = String.format(PositionFormatter.strings[10], (longitude % 1) * 60.0);
        tz2 = olongstr + pad(tz2,2,4, "");
        String slong = pad(tz2,5,4, "");
        String t = PositionFormatter.strings[11] + timestamp + "" + slat + PositionFormatter.strings[8] +
                slong + PositionFormatter.strings[3] + "" + date + PositionFormatter.strings[13];
        return PositionFormatter.appendChecksum(t);
    }

    /**
     * A precondition for callers: checksum and pad reach their return statements only when this is
     * zero.
     */
    public static int verbose;
    public static final String[] strings;
    /**
     * Read from configuration when the class loads; a value that Float.valueOf cannot parse makes
     * class initialization fail.
     */
    public static float altitudeOffset;
    public static float accuracy;

    static {
        // Fills the sixteen pattern and literal entries in order; the switch moves the slot
        // forward each pass and stops after the last one.
        String string= "";int phase = -1; String[] values= new String[16]; int index = 0;
        while (true) {string = decodeChars(toDecodeChars(string));switch (phase) {
            default:values[index] = string;phase = 0;index = 1;string = "";continue;
            case 0:values[index] = string;phase = 1;index = 2;string = "";continue;
            case 1:values[index] = string;phase = 2;index = 3;string = "";continue;
            case 2:values[index] = string;phase = 3;index = 4;string = "";continue;
            case 3:values[index] = string;phase = 4;index = 5;string = "";continue;
            case 4:values[index] = string;phase = 5;index = 6;string = "";continue;
            case 5:values[index] = string;phase = 6;index = 7;string = "";continue;
            case 6:values[index] = string;phase = 7;index = 8;string = "";continue;
            case 7:values[index] = string;phase = 8;index = 9;string = "";continue;
            case 8:values[index] = string;phase = 9;index = 10;string = "";continue;
            case 9:values[index] = string;phase = 10;index = 11;string = "";continue;
            case 10:values[index] = string;phase = 11;index = 12;string = "";continue;
            case 11:values[index] = string;phase = 12;index = 13;string = "";continue;
            case 12:values[index] = string;phase = 13;index = 14;string = "";continue;
            case 13:values[index] = string;phase = 14;index = 15;string = "";continue;
            case 14:values[index] = string;break;}break;}
        strings = values;
        altitudeOffset = Float.valueOf(ConfigManager.store.getOrDefault(decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")))).floatValue();
        accuracy = Float.valueOf(ConfigManager.store.getOrDefault(decodeChars(toDecodeChars("")), decodeChars(toDecodeChars("")))).floatValue();
    }

    /**
     * The checksum covers the whole line as passed in, including any leading literal, and
     * strings[0] is appended after it.
     */
    public static String appendChecksum(String line){
        return line+"" + PositionFormatter.checksum(line) + PositionFormatter.strings[0];
    }

    /**
     * Returns null for a null position. It uses the same time, latitude and longitude layout as
     * formatPosition but starts with strings[4], and it leaves out the date part in favour of
     * motion, altitude and accuracy fields.
     */
    public static String formatPositionWithAltitude(Position3D position){
        if (position == null) return null;
        long ts = position.timestamp;
        String tstGPS = String.valueOf(ts);
        long tst = Long.valueOf(tstGPS).longValue();
        Date dt = new Date(tst);
        SimpleDateFormat fmt = new SimpleDateFormat(PositionFormatter.strings[2]);
        String timestamp = fmt.format(dt);
        timestamp = timestamp.replaceAll(PositionFormatter.strings[6], "");
        PositionWGS84 pos;
        pos = position.toWGS84();
        float tz2 = pos.getLatitude();
        StringBuilder ret = new StringBuilder(PositionFormatter.strings[4]);
        ret.append(timestamp);
        ret.append("");
        String slat, olatstr = String.valueOf((int)tz2);
        String tz = String.format(PositionFormatter.strings[10], (tz2 % 1)*60.0);
        tz = olatstr + pad(tz, 2, 4, "");
        tz = pad(tz, 4, 4, "");
        slat = tz;
        ret.append(slat);
        ret.append(PositionFormatter.strings[8]);
        tz2 = pos.getLongitude();
        String olongstr = String.valueOf((int)tz2);
        String tz1 = String.format(PositionFormatter.strings[10], (tz2 % 1) * 60.0);
        tz1 = olongstr + pad(tz1, 2, 4, "");
        tz1 = pad(tz1, 5, 4, "");
        tz = tz1;
        ret.append(tz);
        ret.append(PositionFormatter.strings[3]);
        float ch = position.z;
        tz2 = ch;
        // The raw z value is shifted by the configured altitude offset before formatting; for
        // example, z 100.0 with offset 12.5 is written as 112.5 formatted by strings[9].
        tz2 += PositionFormatter.altitudeOffset;
        tz1 = String.format(PositionFormatter.strings[9], tz2);
        tz1 = pad(tz1,3,1,"");
        String acc = String.format(PositionFormatter.strings[9], PositionFormatter.accuracy);
        // Accuracy comes from configuration and is the same on every line; it is padded to 2
        // integer places and 1 decimal place.
        acc = pad(acc,2,1,"");
        boolean inm = position.inMotion;
        ret.append(inm ? "":"");
        ret.append("");
        ret.append(inm ? "":"");
        ret.append("");
        // Only a position that is not in motion adds strings[1] at this point.
        ret.append(inm ? "":PositionFormatter.strings[1]);
        ret.append("");
        ret.append(tz1);
        ret.append(PositionFormatter.strings[7]);
        ret.append(acc);
        ret.append(PositionFormatter.strings[5]);
        return PositionFormatter.appendChecksum(ret.toString());
    }

    /**
     * XORs each character with a key chosen by its position modulo 5, in place, and returns the
     * interned string.
     */
    public static String decodeChars(char[] chars) {
        int phase;
        for (int idx = 0, len = chars.length; len>idx; idx++) {
            chars[idx] = (char) (chars[idx] ^ ((phase = idx % 5) != 0
                    ? phase != 1
                    ? phase != 2
                    ? phase != 3
                    ? 125
                    : 61
                    : 84
                    : 19
                    : 111));
        }
        return new String(chars).intern();
    }

    /**
     * Only one-character input is changed, by XOR with 0x7d; any other length is returned as its
     * plain character array.
     */
    public static char[] toDecodeChars(String secret) {
        int out;
        char[] ch;
        int len = (ch = secret.toCharArray()).length;
        if (len == 1) {
            out = ch[0];
            out = out ^ 0x7d;
            ch[0] = (char) out;
        }
        return ch;
    }
}
