/*
 * Reads measurement frames from a Bluetooth serial connection on Android and turns them into
 * sorted SNETData results. doInitialize must run first because it creates the connection; open
 * then opens that connection, starts an SNETThread and registers a device configuration in one of
 * ten handle-indexed slots. The reader thread loops: it fills a byte buffer from the connection,
 * locates a start byte, converts the frame to hex text, unescapes it, checks its checksum and
 * parses a reading and a value into a MeasurementEntry added to the driver's shared list. readData
 * raises the collecting flag and polls; on its next pass the reader thread merges recent entries
 * into an SNETData, stores it through setData, and readData takes it and clears the slot.
 */
package org.cyvadex.ios.nav.dev.snet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.cyvadex.ios.common.dev.BasicDeviceConfiguration;
import org.cyvadex.ios.common.dev.DeviceAdapterInfo;
import org.cyvadex.ios.common.dev.DeviceConfiguration;
import org.cyvadex.ios.common.dev.Option;
import org.cyvadex.ios.nav.data.SNETData;
import org.cyvadex.ios.nav.dev.serial.BluetoothConnection;

/**
 * The Class SNETDriverImplAndroid.
 */
public class SNETDriverImplAndroid
        extends SNETDriverImpl
{
    /**
     * Ten strings filled once by the static block below and used by index for log tags, log
     * messages, status values, the connection name and the UUID text.
     */
    public static final String[] strings;

    // Decodes the XOR-encoded string table.
    static
    {
        String[] s = new String[10];
        String s0 = "";
        int i = -1;
        int i0 = 0;
        // The label lets case 8 leave the endless loop; a plain break in the other cases only
        // leaves the switch, so the loop runs again with the next step.
        label0:
        for (; ; )
        {
            char[] dcArray = s0.toCharArray();
            int i1 = dcArray.length;
            int i2 = 0;
            while (i1 > i2)
            {
                int i3 = (int) (dcArray[i2]);
                int i4 = i2 % 5;
                // The key repeats every five characters, so the character at index 7 is XORed with
                // 51, because 7 % 5 is 2.
                char c = (char) (i3 ^ (
                        (i4 == 0)
                        ? 125
                        : ((i4 == 1)
                           ? 127
                           : ((i4 == 2)
                              ? 51
                              : ((i4 == 3)
                                 ? 61
                                 : 82)))
                ));
                dcArray[i2] = c;
                i2 = i2 + 1;
            }
            String s1 = new String(dcArray).intern();
            // Each pass writes slot i + 1 and moves to the next step: step -1 fills s[0], step 0
            // fills s[1], and so on until step 8 fills s[9] and ends the loop.
            switch (i)
            {
            case 8:
            {
                s[i0] = s1;
                break label0;
            }
            case 7:
            {
                s[i0] = s1;
                i0 = 9;
                i = 8;
                s0 = "";
                break;
            }
            case 6:
            {
                s[i0] = s1;
                i0 = 8;
                i = 7;
                s0 = "";
                break;
            }
            case 5:
            {
                s[i0] = s1;
                i0 = 7;
                i = 6;
                s0 = "";
                break;
            }
            case 4:
            {
                s[i0] = s1;
                i0 = 6;
                i = 5;
                s0 = "";
                break;
            }
            case 3:
            {
                s[i0] = s1;
                i0 = 5;
                i = 4;
                s0 = "";
                break;
            }
            case 2:
            {
                s[i0] = s1;
                i0 = 4;
                i = 3;
                s0 = "";
                break;
            }
            case 1:
            {
                s[i0] = s1;
                i0 = 3;
                i = 2;
                s0 = "";
                break;
            }
            case 0:
            {
                s[i0] = s1;
                i0 = 2;
                i = 1;
                s0 = "";
                break;
            }
            case -1:
            {
                s[i0] = s1;
                i0 = 1;
                i = 0;
                s0 = "";
                break;
            }
            }
        }
        strings = s;
    }


    /**
     * The Class MeasurementEntry.
     */
    public static class MeasurementEntry
    {
        /**
         * Wall-clock milliseconds at which run parsed the frame; collectWindow compares it against
         * the current time to drop entries older than two minutes.
         */
        public long timestamp;
        /**
         * Key used to group entries: collectWindow averages the readings of entries that share it
         * and buildData sorts by it.
         */
        public long value;
        public float reading;
        public final SNETDriverImplAndroid owner;

        public MeasurementEntry(SNETDriverImplAndroid owner)
        {
            this.owner = owner;
        }

        public static long getTimestamp(MeasurementEntry entry)
        {
            return entry.timestamp;
        }

        public static void setReading(MeasurementEntry entry, float reading)
        {
            entry.reading = reading;
        }

        public static void setValue(MeasurementEntry entry, long value)
        {
            entry.value = value;
        }

        public static long getValue(MeasurementEntry entry)
        {
            return entry.value;
        }

        public static void setTimestamp(MeasurementEntry entry, long timestamp)
        {
            entry.timestamp = timestamp;
        }

        public static float getReading(MeasurementEntry entry)
        {
            return entry.reading;
        }
    }


    /**
     * The Class SNETThread.
     */
    public static class SNETThread
            extends Thread
    {
        /**
         * Twenty strings for the reader thread, filled by the block below in the same way as the
         * outer table, but with its own five-value key and steps -1 to 18 writing slots 0 to 19.
         */
        public static final String[] strings;

        // Decodes the XOR-encoded string table of the reader thread.
        static
        {
            String[] s = new String[20];
            String s0 = "";
            int i = -1;
            int i0 = 0;
            label0:
            for (; ; )
            {
                char[] dcArray = s0.toCharArray();
                int i1 = dcArray.length;
                int i2 = 0;
                while (i1 > i2)
                {
                    int i3 = (int) (dcArray[i2]);
                    int i4 = i2 % 5;
                    char c = (char) (i3 ^ (
                            (i4 == 0)
                            ? 126
                            : ((i4 == 1)
                               ? 13
                               : ((i4 == 2)
                                  ? 122
                                  : ((i4 == 3)
                                     ? 68
                                     : 79)))
                    ));
                    dcArray[i2] = c;
                    i2 = i2 + 1;
                }
                String s1 = new String(dcArray).intern();
                switch (i)
                {
                case 18:
                {
                    s[i0] = s1;
                    break label0;
                }
                case 17:
                {
                    s[i0] = s1;
                    i0 = 19;
                    i = 18;
                    s0 = "";
                    break;
                }
                case 16:
                {
                    s[i0] = s1;
                    i0 = 18;
                    i = 17;
                    s0 = "";
                    break;
                }
                case 15:
                {
                    s[i0] = s1;
                    i0 = 17;
                    i = 16;
                    s0 = "";
                    break;
                }
                case 14:
                {
                    s[i0] = s1;
                    i0 = 16;
                    i = 15;
                    s0 = "";
                    break;
                }
                case 13:
                {
                    s[i0] = s1;
                    i0 = 15;
                    i = 14;
                    s0 = "";
                    break;
                }
                case 12:
                {
                    s[i0] = s1;
                    i0 = 14;
                    i = 13;
                    s0 = "";
                    break;
                }
                case 11:
                {
                    s[i0] = s1;
                    i0 = 13;
                    i = 12;
                    s0 = "";
                    break;
                }
                case 10:
                {
                    s[i0] = s1;
                    i0 = 12;
                    i = 11;
                    s0 = "";
                    break;
                }
                case 9:
                {
                    s[i0] = s1;
                    i0 = 11;
                    i = 10;
                    s0 = "";
                    break;
                }
                case 8:
                {
                    s[i0] = s1;
                    i0 = 10;
                    i = 9;
                    s0 = "";
                    break;
                }
                case 7:
                {
                    s[i0] = s1;
                    i0 = 9;
                    i = 8;
                    s0 = "";
                    break;
                }
                case 6:
                {
                    s[i0] = s1;
                    i0 = 8;
                    i = 7;
                    s0 = "";
                    break;
                }
                case 5:
                {
                    s[i0] = s1;
                    i0 = 7;
                    i = 6;
                    s0 = "";
                    break;
                }
                case 4:
                {
                    s[i0] = s1;
                    i0 = 6;
                    i = 5;
                    s0 = "";
                    break;
                }
                case 3:
                {
                    s[i0] = s1;
                    i0 = 5;
                    i = 4;
                    s0 = "";
                    break;
                }
                case 2:
                {
                    s[i0] = s1;
                    i0 = 4;
                    i = 3;
                    s0 = "";
                    break;
                }
                case 1:
                {
                    s[i0] = s1;
                    i0 = 3;
                    i = 2;
                    s0 = "";
                    break;
                }
                case 0:
                {
                    s[i0] = s1;
                    i0 = 2;
                    i = 1;
                    s0 = "";
                    break;
                }
                case -1:
                {
                    s[i0] = s1;
                    i0 = 1;
                    i = 0;
                    s0 = "";
                    break;
                }
                }
            }
            strings = s;
        }

        /**
         * Bytes received so far. waitForBytes replaces it with a new empty array whenever position
         * is 0, and later frames are taken from it until position is reset.
         */
        public byte[] buffer;

        /**
         * Read cursor into buffer, moved by findByte and by advance for each byte converted. A
         * value of 0 tells waitForBytes to discard the buffer and read afresh.
         */
        public int position;

        /**
         * Loop condition of run, checked after every packet; once it is true the thread logs and
         * ends.
         */
        public boolean stopped;

        public final SNETDriverImplAndroid owner;

        public SNETThread(SNETDriverImplAndroid owner)
        {
            this.owner = owner;
        }

        /**
         * Reads packets for as long as stopped stays false. A packet is accepted only if it is
         * exactly six hex digits: the first two become the reading and the last four the value, so
         * "0A01F4" gives reading 10.0 and value 500. The collecting check follows the read, so a
         * request from readData is served only after the current read returns.
         */
        @Override
        public void run()
        {
            Log.e(strings[17], strings[19]);
            if (!stopped)
            {
                do
                {
                    String s0 = readPacket();
                    if (
                            s0 != null
                            && s0.length() == 6
                    )
                    {
                        MeasurementEntry measurementEntry = new MeasurementEntry(owner);
                        MeasurementEntry.setReading(measurementEntry, (float) Integer.parseInt(s0.substring(0, 2), 16));
                        MeasurementEntry.setValue(measurementEntry, Long.parseLong(s0.substring(2, s0.length()), 16));
                        MeasurementEntry.setTimestamp(measurementEntry, System.currentTimeMillis());
                        SNETDriverImplAndroid.getEntries(owner).add(measurementEntry);
                        Log.v(strings[17], new StringBuilder(strings[16]).append(s0).toString());
                    }
                    if (SNETDriverImplAndroid.isCollecting(owner))
                    {
                        // The flag is cleared only after the window is stored, so readData's
                        // polling loop sees data set before collecting goes false.
                        storeCurrentData();
                        SNETDriverImplAndroid.setCollecting(owner, false);
                    }
                }
                while (!stopped);
            }
            Log.e(strings[17], strings[18]);
        }

        private String readPacket()
        {
            return readMessage();
        }

        // Reads from the serial link until the buffer ends with the terminator byte.
        private int waitForBytes(int terminator)
        {
            // A nonzero cursor means unread bytes remain, so the current length is returned
            // without reading, and the rest of the buffer is consumed before new input is fetched.
            if (position == 0)
            {
                try
                {
                    buffer = new byte[0];
                    // Waits four seconds before each fresh fill of the buffer, which also limits
                    // how often an empty buffer is refilled.
                    Thread.sleep(4000);
                    while (true)
                    {
                        byte[] chunk = SNETDriverImplAndroid.getSerialDriver(owner).read();
                        if (chunk != null)
                        {
                            // Appends the chunk behind the old bytes: with 3 old bytes and a
                            // 2-byte chunk the new array has 5, and chunk[0] lands at buffer[3].
                            int i1 = chunk.length + buffer.length;
                            byte[] previous = buffer;
                            buffer = new byte[i1];
                            int i2 = 0;
                            while (i2 < previous.length)
                            {
                                buffer[i2] = previous[i2];
                                i2 = i2 + 1;
                            }
                            while (i2 < i1)
                            {
                                buffer[i2] = chunk[i2 - previous.length];
                                i2 = i2 + 1;
                            }
                        }
                        // Stops as soon as either of the last two bytes equals the terminator, or
                        // when the buffer holds at most one byte; in the second case the caller
                        // gets 0 or 1 back.
                        if (
                                buffer.length <= 1
                                || buffer[buffer.length - 2] == terminator
                                || buffer[buffer.length - 1] == terminator
                        )
                        {
                            return buffer.length;
                        }
                    }
                }
                catch (InterruptedException e)
                {
                    // An interrupted sleep gives 0, which readMessage treats like an empty read
                    // and retries.
                    Log.v(strings[1], strings[0]);
                    return 0;
                }
            }
            else
            {
                return buffer.length;
            }
        }

        // Finds the next start byte that is not followed by another start byte.
        private int findByte(int start, byte marker, int end)
        {
            // Returning end + 1 means no start byte was found; readMessage then sees the cursor
            // past the data and resets it.
            if (buffer.length <= 1)
            {
                return end + 1;
            }
            int i2 = start;
            while (true)
            {
                if (i2 >= end)
                {
                    return end + 1;
                }
                // In a run of start bytes the last one is taken: for bytes 7E 7E 10 searched from
                // 0, index 0 is skipped because index 1 is also 7E, and 1 is returned.
                if (buffer[i2] == marker && buffer[i2 + 1] != marker)
                {
                    break;
                }
                i2 = i2 + 1;
            }
            return i2;
        }

        // Returns the first index whose value occurs again later in the list, or -1.
        private int findDuplicateIndex(List<MeasurementEntry> list)
        {
            // Compares every pair, so the cost grows with the square of the list size. Because the
            // outer index comes first, the earliest entry of any repeated value is returned.
            for (int i1 = 0; i1 < list.size(); i1++)
            {
                for (int i2 = i1 + 1; i2 < list.size(); i2++)
                {
                    long value = MeasurementEntry.getValue(list.get(i1));
                    long laterValue = MeasurementEntry.getValue(list.get(i2));
                    if (value == laterValue)
                    {
                        return i1;
                    }
                }
            }
            return -1;
        }

        /**
         * Loops until waitForBytes yields bytes, then handles one frame. It returns null if no
         * start byte or no acceptable token is found, an empty string if the checksum fails, and
         * otherwise whatever parseFrame produces.
         */
        private String readMessage()
        {
            while (true)
            {
                String s = null;
                // The terminator is given as hex text and parsed to a number before being compared
                // with the received bytes.
                int i4 = waitForBytes(Integer.parseInt(strings[4], 16));
                if (i4 > 0)
                {
                    position = findByte(position, (byte) 126, i4);
                    int i2 = position;
                    if (i2 < i4)
                    {
                        // Hex text may be between 44 and 100 characters, which is 22 to 50 bytes,
                        // and reading stops at the end of the received data.
                        String s1 = readHexToken(i2, strings[4], 44, 100, i4);
                        if (s1 != null)
                        {
                            String s0 = verifyChecksum(unescape(s1));
                            // verifyChecksum signals a mismatch by returning strings[3]; this
                            // becomes an empty string, which run rejects because its length is not
                            // six.
                            s = !strings[3].equals(s0) ? parseFrame(s0, strings[2]) : "";
                        }
                    }
                    // Once the cursor reaches the last byte or goes past it, it is reset to 0 so
                    // the next call discards the buffer and reads new input.
                    if (position >= i4 - 1)
                    {
                        position = 0;
                    }
                    return s;
                }
            }
        }

        /**
         * Converts bytes from positionArg to uppercase hex text until the text ends with stringArg
         * and is at least protocolSize characters long, or until maxCount is reached. Every byte
         * converted also moves position on through advance, so the cursor follows what was
         * consumed.
         */
        private String readHexToken(int positionArg, String stringArg, int protocolSize, int stringLength, int maxCount)
        {
            int i1 = positionArg;
            StringBuilder sb = new StringBuilder();
            String s = "";
            while (
                    !(s.endsWith(stringArg) && s.length() >= protocolSize)
                    && i1 < maxCount
            )
            {
                if (Integer.toHexString(buffer[i1] & 0xFF)
                                .toUpperCase()
                                .length() == 1)
                {
                    sb.append("");
                }
                sb.append(Integer.toHexString(buffer[i1] & 0xFF)
                                  .toUpperCase());
                s = sb.toString();
                i1 = i1 + 1;
                advance();
            }
            // Both bounds are exclusive: with 44 and 100, text of 46 characters is kept, but text
            // of exactly 44 or 100 gives null.
            if (s.length() > protocolSize && s.length() < stringLength)
            {
                return s;
            }
            return null;
        }

        /**
         * Walks the hex text one byte (two characters) at a time. A four-character match of
         * strings[15] is replaced by strings[4], and a match of strings[14] keeps only its first
         * two characters; either way the text loses two characters. i3 counts the replacements,
         * and the loop bound subtracts two characters for each one already made.
         */
        private String unescape(String stringArg)
        {
            String s = stringArg;
            int i1 = 0;
            int i3 = 0;
            while (i3 * 2 + i1 < s.length() - 4)
            {
                if (strings[15].equals(s.substring(i1, i1 + 4)))
                {
                    s = new StringBuilder(String.valueOf(s.substring(0, i1)))
                            .append(strings[4])
                            .append(s.substring(i1 + 4, s.length()))
                            .toString();
                    i3 = i3 + 1;
                }
                else if (strings[14].equals(s.substring(i1, i1 + 4)))
                {
                    s = new StringBuilder(String.valueOf(s.substring(0, i1 + 2)))
                            .append(s.substring(i1 + 4, s.length()))
                            .toString();
                    i3 = i3 + 1;
                }
                i1 = i1 + 2;
            }
            return s;
        }

        /**
         * Skips a header of 14 characters when the first byte equals strings[5] and 12 otherwise,
         * then 6 and 4 more. In what remains, the byte at characters 6 to 8 gives a count i0 (4
         * when that byte equals strings[5]), and the payload starts at i0 * 2 + 8. Null is
         * returned when fewer than i0 * 2 + 12 characters are left.
         */
        private String parseFrame(String stringArg, String stringLength)
        {
            String s1 = stringArg.substring(0, 2);
            String s2 = stringArg.substring(strings[5].equals(s1) ? 14 : 12, stringArg.length());
            String s3 = s2.substring(6, s2.length());
            String s4 = s3.substring(4, s3.length());
            int i0;
            if (!strings[5].equals(s4.substring(6, 8)))
            {
                i0 = Integer.parseInt(s4.substring(6, 8), 16);
            }
            else
            {
                i0 = 4;
            }
            String s6 = (i0 * 2 + 12 <= s4.length()) ? s4.substring(i0 * 2 + 8, s4.length()) : null;
            if (s6 == null)
            {
                return null;
            }
            // The first two payload bytes are swapped into s8 and the rest is s7. For payload
            // "F4010A", s8 is "01F4" and s7 is "0A", giving "0A01F4", which run splits into
            // reading 10 and value 500.
            String s7 = s6.substring(4);
            String s8 = new StringBuilder(String.valueOf(s6.substring(2, 4))).append(s6.substring(0, 2))
                    .toString();
            // A result is produced only when the second argument equals strings[2], which is what
            // readMessage passes.
            String s11 = strings[2].equals(stringLength)
                         ? new StringBuilder(String.valueOf(s7)).append(s8).toString()
                         : null;
            Log.v(strings[8], new StringBuilder(strings[6]).append(s8)
                    .append(strings[7])
                    .append(s7)
                    .toString());
            return s11;
        }

        private void storeCurrentData()
        {
            // setData is synchronized on the driver, so the window is published under the same
            // lock that readData uses in takeData.
            SNETData snetData = collectWindow(System.currentTimeMillis());
            SNETDriverImplAndroid.storeData(owner, snetData);
        }

        // Strips header and trailer and compares the byte sum of the payload with the transmitted checksum.
        private String verifyChecksum(String stringInput)
        {
            int i1 = strings[4].length() + 4;
            if (
                    strings[12].equals(stringInput.substring(0, strings[12].length()))
                    && strings[4].equals(stringInput.substring(stringInput.length() - 2, stringInput.length()))
            )
            {
                int i4 = Integer.parseInt(stringInput.substring(stringInput.length() - i1,
                        stringInput.length() - strings[4].length()), 16);
                String s0 = stringInput.substring(strings[12].length(), stringInput.length() - i1);
                int[] iArray = new int[s0.length() / 2];
                int i2 = 0;
                // Adds up the payload bytes with no modulo, so the transmitted field must hold the
                // full sum: payload "0102" sums to 3 and matches a checksum field of "0003".
                for (int i0 = 0; i0 < iArray.length; i0++)
                {
                    iArray[i0] = Integer.parseInt(s0.substring(i0 * 2, i0 * 2 + 2), 16);
                    i2 = i2 + iArray[i0];
                }
                Log.v(strings[8], new StringBuilder(strings[11]).append(s0)
                        .toString());
                if (i4 != i2)
                {
                    Log.v(strings[8], new StringBuilder(strings[10]).append(s0)
                            .append(strings[13])
                            .append(i4)
                            .append(strings[9])
                            .append(i2)
                            .toString());
                    // strings[3] serves as the failure marker that readMessage checks for.
                    return strings[3];
                }
                return s0;
            }
            return stringInput;
        }

        // Drops entries older than two minutes, averages entries sharing a value and builds the sorted data.
        private SNETData collectWindow(long now)
        {
            new SNETData();
            List<MeasurementEntry> list = new ArrayList<>();
            List<MeasurementEntry> entries = SNETDriverImplAndroid.getEntries(owner);
            for (MeasurementEntry measurementEntry : entries)
            {
                // Entries older than 120000 ms (two minutes) are gathered first and removed after
                // the loop, because removing during the for-each would break the iteration.
                if (now - MeasurementEntry.getTimestamp(measurementEntry) > 120000L)
                {
                    list.add(measurementEntry);
                }
            }
            // MeasurementEntry does not override equals, so removeAll removes exactly these
            // objects, even if another entry holds the same value.
            entries.removeAll(list);
            while (true)
            {
                // Merges one value per pass until no value repeats. For three entries with value
                // 500 and readings 10, 12 and 14, the first entry keeps reading 12 and the other
                // two are removed.
                int i4 = findDuplicateIndex(entries);
                if (i4 == -1)
                {
                    break;
                }
                list.clear();
                long value = MeasurementEntry.getValue(entries.get(i4));
                for (int i5 = i4 + 1; i5 < entries.size(); i5++)
                {
                    if (MeasurementEntry.getValue(entries.get(i5)) == value)
                    {
                        list.add(entries.get(i5));
                    }
                }
                float reading = MeasurementEntry.getReading(entries.get(i4));
                for (MeasurementEntry measurementEntry : list)
                {
                    reading = reading + MeasurementEntry.getReading(measurementEntry);
                }
                MeasurementEntry.setReading(entries.get(i4), reading / (list.size() + 1));
                entries.removeAll(list);
            }
            // The arrays keep list order and are sorted later by buildData, so values and readings
            // stay paired by index.
            int i9 = entries.size();
            long[] longArray = new long[i9];
            float[] floatArray = new float[i9];
            int i10 = 0;
            for (MeasurementEntry measurementEntry : entries)
            {
                longArray[i10] = MeasurementEntry.getValue(measurementEntry);
                floatArray[i10] = MeasurementEntry.getReading(measurementEntry);
                i10 = i10 + 1;
            }
            SNETData snetData = SNETDriverImplAndroid.buildData(owner, longArray, floatArray);
            // Clearing the list means each window starts empty, so entries already reported are
            // not counted twice.
            entries.clear();
            return snetData;
        }

        private void advance()
        {
            position = position + 1;
        }


    }


    /**
     * The looper.
     */
    public Looper looper;
    /**
     * Created in doInitialize; open, getAdapterInfos and the reader thread all use it, so they
     * need initialization to have happened first.
     */
    public BluetoothConnection serialDriver;
    public BluetoothAdapter bluetoothAdapter;
    public final Option adapterType = Option.BLUETOOTH;
    /**
     * Ten configuration slots; a slot's index is the handle returned by open.
     */
    public final BasicDeviceConfiguration[] devices = new BasicDeviceConfiguration[10];
    /**
     * Number of slots handed out. It only grows, so slots emptied by close are never handed out
     * again.
     */
    public int deviceCount;
    public SNETDriverImplAndroid.SNETThread thread;
    /**
     * Serial port profile UUID parsed from strings[7] when the object is created; the table is
     * already filled then, because static initialization runs first.
     */
    public final UUID sppUuid = UUID.fromString(strings[7]);
    /**
     * Set by readData on every polling attempt and cleared by the reader thread once a window has
     * been stored.
     */
    public boolean collecting;
    public final List<MeasurementEntry> measurementEntries = new ArrayList();
    /**
     * Latest window from the reader thread. It is written through synchronized setData and taken
     * through synchronized takeData, and readData sets it back to null after each take.
     */
    public SNETData data;

    /**
     * Returns the result of data.copy() when a window exists; otherwise it logs an error, records
     * strings[1] as the status and returns null.
     */
    private synchronized SNETData takeData()
    {
        if (data != null)
        {
            Log.v(strings[0], data.toString());
            return data.copy();
        }
        else
        {
            Log.e(strings[0], strings[2]);
            status = strings[1];
            return null;
        }
    }

    public static SNETData buildData(SNETDriverImplAndroid driver, long[] values, float[] readings)
    {
        return driver.buildData(values, readings);
    }

    // Sorts both arrays by value (bubble sort) and wraps them in a new data object.
    private SNETData buildData(long[] values, float[] readings)
    {
        long[] sortedValues = new long[values.length];
        float[] sortedReadings = new float[readings.length];
        System.arraycopy(values, 0, sortedValues, 0, values.length);
        System.arraycopy(readings, 0, sortedReadings, 0, readings.length);
        int length = values.length;
        boolean sorted;
        do
        {
            sorted = true;
            for (int index = 0; index < length - 1; index++)
            {
                float reading = sortedReadings[index];
                float nextReading = sortedReadings[index + 1];
                long value = sortedValues[index];
                long nextValue = sortedValues[index + 1];
                if (value > nextValue)
                {
                    sortedReadings[index] = nextReading;
                    sortedReadings[index + 1] = reading;
                    sortedValues[index] = nextValue;
                    sortedValues[index + 1] = value;
                    sorted = false;
                }
            }
        }
        while (!sorted);
        SNETData snetData = new SNETData();
        snetData.setValues(sortedValues);
        snetData.setReadings(sortedReadings);
        return snetData;
    }

    public static BluetoothConnection getSerialDriver(SNETDriverImplAndroid driver)
    {
        return driver.serialDriver;
    }

    private synchronized void setData(SNETData data)
    {
        this.data = data;
    }

    public static void storeData(SNETDriverImplAndroid driver, SNETData data)
    {
        driver.setData(data);
    }

    public static void setCollecting(SNETDriverImplAndroid driver, boolean collecting)
    {
        driver.collecting = collecting;
    }

    public static List<MeasurementEntry> getEntries(SNETDriverImplAndroid driver)
    {
        return driver.measurementEntries;
    }

    public static boolean isCollecting(SNETDriverImplAndroid driver)
    {
        return driver.collecting;
    }

    /**
     * getLevel in this class always returns -1, so this always returns 0.
     */
    @Override
    public final int getRunState(long handle)
    {
        if (getLevel(handle) == 0)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public final int setOption(long handle, int value)
    {
        return -1;
    }

    /**
     * Every successful open starts a new reader thread on the shared connection. The handle is the
     * slot index: with three devices registered, the next handle is 3. The result is -1 when the
     * configuration is not a BasicDeviceConfiguration or all ten slots are used, even if the
     * connection opened.
     */
    @Override
    public final long open(String name, DeviceConfiguration configuration)
    {
        if (serialDriver.open())
        {
            Log.e(strings[4], strings[8]);
            thread = new SNETThread(this);
            thread.start();
        }
        if (configuration instanceof BasicDeviceConfiguration)
        {
            int count = deviceCount;
            if (count < 10)
            {
                devices[count] = (BasicDeviceConfiguration) configuration;
                deviceCount = count + 1;
                return count;
            }
        }
        return -1L;
    }

    @Override
    public final void close(long handle)
    {
        // Only empties the slot; deviceCount is unchanged, so the handle stays in range and
        // configure can fill it again.
        if (handle >= 0L && handle < deviceCount)
        {
            devices[(int) handle] = null;
        }
    }

    @Override
    public final boolean configure(long handle, BasicDeviceConfiguration configuration)
    {
        if (handle >= 0L && handle < deviceCount)
        {
            devices[(int) handle] = configuration;
            return true;
        }
        return false;
    }

    /**
     * Returns null when the adapter is disabled or has no bonded devices; otherwise it returns one
     * entry per bonded device, holding the device's address and name.
     */
    @Override
    public final DeviceAdapterInfo[] getAdapterInfos()
    {
        bluetoothAdapter = serialDriver.getAdapter();
        boolean enabled = bluetoothAdapter.isEnabled();
        DeviceAdapterInfo[] infos = null;
        if (enabled)
        {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            int size = bondedDevices.size();
            if (size < 1)
            {
                return null;
            }
            infos = new DeviceAdapterInfo[size];
            int index = 0;
            for (BluetoothDevice device : bondedDevices)
            {
                infos[index] = new DeviceAdapterInfo(device.getAddress(), device.getName());
                index++;
            }
        }
        return infos;
    }

    @Override
    public final int getLinkState(long handle)
    {
        return 1;
    }

    @Override
    public final BasicDeviceConfiguration getConfiguration(long handle)
    {
        // The handle is cast to int before the range check, and any handle out of range gives
        // null.
        int index = (int) handle;
        if (index >= 0 && index < deviceCount)
        {
            return devices[index];
        }
        return null;
    }

    @Override
    public final int getLevel(long handle)
    {
        return -1;
    }

    @Override
    public final boolean doInitialize()
    {
        // Prepares a Looper on the calling thread only when that thread has none.
        looper = Looper.myLooper();
        if (looper == null)
        {
            Looper.prepare();
        }
        serialDriver = new BluetoothConnection(strings[5], sppUuid, adapterType);
        bluetoothAdapter = serialDriver.getAdapter();
        // Initialization succeeds only if the connection can provide a Bluetooth adapter;
        // otherwise strings[3] is stored as the status.
        if (bluetoothAdapter != null)
        {
            Log.e(strings[4], strings[6]);
            return true;
        }
        status = strings[3];
        return false;
    }

    /**
     * Like getRunState, this depends on getLevel, which always returns -1, so the result is always
     * 0.
     */
    @Override
    public final int getReadyState(long handle)
    {
        if (getLevel(handle) == 0)
        {
            return 1;
        }
        return 0;
    }

    @Override
    public final SNETData readData(long handle)
    {
        if (!isInitialized())
        {
            return null;
        }
        // attempt++ < 10 allows at most ten two-second sleeps, about 20 seconds, before giving up.
        // The flag is raised again on each attempt, and an interrupted sleep is printed and the
        // loop goes on.
        int attempt = 0;
        // Asks the reader thread for data and waits up to ten times two seconds for it.
        while (data == null && attempt++ < 10)
        {
            collecting = true;
            try
            {
                Log.i(strings[0], new StringBuilder(strings[9]).append(attempt).append("").toString());
                Thread.sleep(2000L);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        SNETData result;
        // takeData is already synchronized on this object; the outer block takes the same lock
        // again, which Java allows.
        synchronized (this)
        {
            result = takeData();
        }
        // Clearing the slot makes the next call wait for a new window instead of returning the
        // same data again.
        setData(null);
        return result;
    }

}
