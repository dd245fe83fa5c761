package org.cyvadex.ios.nav.tool;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.cyvadex.ios.nav.data.AccelerationData;
import org.cyvadex.ios.nav.data.CompassData;
import org.cyvadex.ios.nav.data.GyroData;

/**
 * Parses raw sensor records of 18 fields into {@link StatsRecord},
 * {@link GyroData}, {@link AccelerationData} and {@link CompassData} values.
 *
 * <h3>Record fields used</h3>
 * <pre>{@code
 * field[ 0] → id        (String)
 * field[ 1] → interval  (String)
 * field[ 3] → gyro x
 * field[ 4] → gyro y
 * field[ 5] → gyro z
 * field[ 7] → accel x
 * field[ 8] → accel y
 * field[ 9] → accel z
 * field[11] → compass x
 * field[12] → compass y
 * field[13] → compass z
 * field[15] → rawCompass
 * field[16] → rawTemp
 * field[17] → state (first 5 chars), hex value (chars 9..10)
 * }</pre>
 *
 * <ul>
 *   <li>Numeric fields are signed decimals with an optional leading '+'
 *       → {@link Short#parseShort(String)}</li>
 *   <li>The two characters at positions 9..10 of field 17 →
 *       {@link Short#parseShort(String, int)} with radix&nbsp;16</li>
 * </ul>
 */
public class SensorLineParser {

    public static final Logger log =
            Logger.getLogger(SensorLineParser.class);

    /** Warning messages, decoded at class load. */
    public static final String[] messages;

    static {
        String[] strings = new String[2];
        String data = "";
        for (int i = 0; ; i++) {
            char[] chars = data.toCharArray();
            for (int j = 0, len = chars.length; len > j; j++) {
                int k = j % 5;
                chars[j] = (char) (chars[j] ^ (k == 0 ? 43 : k == 1 ? 85 : k == 2 ? 107 : k == 3 ? 44 : 38));
            }
            strings[i] = new String(chars).intern();
            if (i >= 1) {
                break;
            }
            data = "";
        }
        messages = strings;
    }

    /** Parse a nullable signed-decimal token with an optional leading '+',
     *  treating null/empty as zero. */
    private short parseShortField(String value) {
        if (value == null || value.length() == 0) {
            return 0;
        }
        return (value.charAt(0) == '+')
                ? Short.parseShort(value.substring(1))
                : Short.parseShort(value);
    }

    /**
     * Parses all channels of a record.
     *
     * @param record    raw byte array
     * @return          the parsed {@link StatsRecord}, or {@code null} on error
     */
    public StatsRecord parseSample(byte[] record) {
        final int flag = StatsRecord.flowFlag;
        if (record == null || record.length < 10) {
            log.warn(messages[0]);
            return null;
        }

        StringTokenizer st = new StringTokenizer(new String(record), "");
        String[] fields = new String[18];
        int count = 0;
        if (flag != 0 || st.hasMoreTokens()) {
            do {
                fields[count] = st.nextToken();
                count++;
            } while (st.hasMoreTokens() && flag == 0 && count < fields.length);
        }

        // If we didn't find enough tokens, reject the record.
        if (count != 18) {
            log.warn(messages[1]);
            return null;
        }

        try {
            String id       = fields[0];
            String interval = fields[1];
            short gyroX     = parseShortField(fields[3]);
            short gyroY     = parseShortField(fields[4]);
            short gyroZ     = parseShortField(fields[5]);
            short accelX    = parseShortField(fields[7]);
            short accelY    = parseShortField(fields[8]);
            short accelZ    = parseShortField(fields[9]);
            short compassX  = parseShortField(fields[11]);
            short compassY  = parseShortField(fields[12]);
            short compassZ  = parseShortField(fields[13]);
            short rawCompass= parseShortField(fields[15]);
            short rawTemp   = parseShortField(fields[16]);

            // field[17]: first 5 chars = state, chars [9..10] = hex value
            short state     = parseShortField(fields[17].substring(0, 5));
            short crc       = Short.parseShort(fields[17].substring(9, 11), 16);

            return new StatsRecord(
                    gyroX,  gyroY,  gyroZ,
                    accelX, accelY, accelZ,
                    compassX, compassY, compassZ,
                    rawCompass, rawTemp, state, crc,
                    id, interval);

        } catch (NullPointerException
                | NoSuchElementException
                | NumberFormatException
                | IndexOutOfBoundsException exception) {
            log.warn(exception);
            return null;
        }
    }

    /**
     * Extracts the gyroscope channel values (fields 3..5) from a record.
     *
     * @param record    raw byte array
     * @return          the parsed {@link GyroData}, or {@code null} on error
     */
    public GyroData parseGyro(byte[] record) {
        final int flag = StatsRecord.flowFlag;
        if (record == null || record.length < 10) {
            log.warn(messages[0]);
            return null;
        }

        StringTokenizer st = new StringTokenizer(new String(record), "");
        String[] fields = new String[18];
        int count = 0;
        if (flag != 0 || st.hasMoreTokens()) {
            do {
                fields[count] = st.nextToken();
                count++;
            } while (st.hasMoreTokens() && flag == 0 && count < fields.length);
        }

        // If we didn't find enough tokens, reject the record.
        if (count != 18) {
            log.warn(messages[1]);
            return null;
        }

        GyroData data = null;

        try {
            String id            = fields[0];
            String intervalFirst = fields[1];
            short gyroX     = parseShortField(fields[3]);
            short gyroY     = parseShortField(fields[4]);
            short gyroZ     = parseShortField(fields[5]);

            // field[17]: chars [9..10] parsed as hex; the value is not used
            short crc            = Short.parseShort(fields[17].substring(9, 11), 16);

            data = new GyroData(
                    gyroX,
                    gyroY,
                    gyroZ,
                    0F);

        } catch (NumberFormatException exception) {
            log.warn(exception);
        }
        return data;
    }

    /**
     * Extracts the accelerometer channel values (fields 7..9) from a record.
     *
     * @param record    raw byte array
     * @return          the parsed {@link AccelerationData}, or {@code null} on error
     */
    public AccelerationData parseAcceleration(byte[] record) {
        final int flag = StatsRecord.flowFlag;
        if (record == null || record.length < 10) {
            log.warn(messages[0]);
            return null;
        }

        StringTokenizer st = new StringTokenizer(new String(record), "");
        String[] fields = new String[18];
        int count = 0;
        if (flag != 0 || st.hasMoreTokens()) {
            do {
                fields[count] = st.nextToken();
                count++;
            } while (st.hasMoreTokens() && flag == 0 && count < fields.length);
        }

        // If we didn't find enough tokens, reject the record.
        if (count != 18) {
            log.warn(messages[1]);
            return null;
        }

        AccelerationData data = null;

        try {
            String id            = fields[0];
            String intervalFirst = fields[1];
            short accelX        = parseShortField(fields[7]);
            short accelY        = parseShortField(fields[8]);
            short accelZ        = parseShortField(fields[9]);
            // field[17]: chars [9..10] parsed as hex; the value is not used
            short crc            = Short.parseShort(fields[17].substring(9, 11), 16);

            data = new AccelerationData(
                    accelX,
                    accelY,
                    accelZ,
                    0F);

        } catch (NumberFormatException exception) {
            log.warn(exception);
        }
        return data;
    }

    /**
     * Extracts the compass channel values (fields 11..13) from a record.
     *
     * @param record    raw byte array
     * @return          the parsed {@link CompassData}, or {@code null} on error
     */
    public CompassData parseCompass(byte[] record) {
        final int flag = StatsRecord.flowFlag;
        if (record == null || record.length < 10) {
            log.warn(messages[0]);
            return null;
        }

        StringTokenizer st = new StringTokenizer(new String(record), "");
        String[] fields = new String[18];
        int count = 0;
        if (flag != 0 || st.hasMoreTokens()) {
            do {
                fields[count] = st.nextToken();
                count++;
            } while (st.hasMoreTokens() && flag == 0 && count < fields.length);
        }

        // If we didn't find enough tokens, reject the record.
        if (count != 18) {
            log.warn(messages[1]);
            return null;
        }

        CompassData data = null;

        try {
            String id            = fields[0];
            String intervalFirst = fields[1];
            short magX          = parseShortField(fields[11]);
            short magY          = parseShortField(fields[12]);
            short magZ          = parseShortField(fields[13]);
            // field[17]: chars [9..10] parsed as hex; the value is not used
            short crc            = Short.parseShort(fields[17].substring(9, 11), 16);

            data =
                    new CompassData(
                            magX,
                            magY,
                            magZ);
        } catch (NumberFormatException exception) {
            log.warn(exception);
        }
        return data;
    }
}
