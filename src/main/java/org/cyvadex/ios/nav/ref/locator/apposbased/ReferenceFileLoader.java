/*
 * Reads a text file of single-MAC readings line by line and feeds each one into an
 * AccessPointCollector. load opens the file at a path built from configuration, and parseLine
 * turns each line into a ReferencePoint with a fresh negative Id. The collector's addReference
 * then merges each point into its records.
 */
package org.cyvadex.ios.nav.ref.locator.apposbased;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.StringTokenizer;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.ref.ReferencePoint;

public class ReferenceFileLoader {
    /**
     * Five message and path strings, built at class load by XOR-ing each character with one of
     * five values picked by index modulo 5.
     */
    public static final String[] strings;
    static {
        String[] encoded = {"", "", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            int len = chars.length;
            for (int i = 0; len > i; i++) {
                char k = chars[i];
                char s;
                switch (i % 5) {
                case 0:
                    s = (char) (k ^ (char) 41);
                    break;
                case 1:
                    s = (char) (k ^ (char) 6);
                    break;
                case 2:
                    s = (char) (k ^ (char) 121);
                    break;
                case 3:
                    s = (char) (k ^ (char) 81);
                    break;
                default:
                    s = (char) (k ^ (char) 53);
                }
                chars[i] = s;
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
    }

    /**
     * Next Id to hand out, counting down from -1, so loaded points get -1, -2, -3 and so on.
     */
    public int nextId;
    public final AccessPointCollector collector;

    public ReferenceFileLoader(AccessPointCollector c) {
        nextId = -1;
        collector = c;
    }

    public void parseLine(String line) {
        StringTokenizer st = new StringTokenizer(line, "" );
        ReferencePoint referencePoint = null;
        int noTokens = st.countTokens();
        long macAdr = 0;
        float x = 0;
        float y = 0;
        float z = 0;
        float RSSI = -5.0F;

        // token 0 is skipped, the RSSI token is enclosed by one character on each side
        for (int i = 0; i < noTokens; i++) {
            String tok = st.nextToken().trim();
            // Tokens missing from a short line keep their defaults: MAC 0, coordinates 0 and RSSI
            // -5. The MAC token is hex, so ff becomes 255, and a token that does not parse throws
            // NumberFormatException, which load catches.
            if (i==1)macAdr = Long.parseLong(tok, 16);
            if (i==2)x = Float.parseFloat(tok);
            if (i==3)y = Float.parseFloat(tok);
            if (i==4)z = Float.parseFloat(tok);
            // One character is dropped from each end before parsing, so a token such as x-67x
            // yields -67.
            if (i==5)RSSI = Float.parseFloat(tok.substring(1, tok.length()-1));
        }

        // Each line becomes its own one-MAC reference point on the collector's site.
        referencePoint = new ReferencePoint(AccessPointCollector.getSite(collector));
        referencePoint.x = x;
        referencePoint.y = y;
        referencePoint.z = z;
        referencePoint.MAC = new long[]{macAdr};
        referencePoint.RSSI = new float[]{RSSI};
        referencePoint.PGS = new byte[]{(byte) 100};
        referencePoint.Id = nextId--;
        collector.addReference(referencePoint);
        // addReference copies the coordinates and reads the MAC and RSSI rather than storing the
        // point, so loaded is set after the hand-over.
        referencePoint.loaded = true;
    }

    public boolean load() {
        try {
            FileReader fr;
            String line;
            BufferedReader in;

            fr = new FileReader(ConfigManager.store.getPath(strings[3])
                    + strings[1] + File.separator + strings[2]);
            in = new BufferedReader(fr);
            // Lines are parsed as they are read, so a failure partway leaves the earlier lines
            // already in the collector while load returns false.
            do {
                line = in.readLine();
                if (line == null) {
                    break;
                }
                parseLine(line);
            } while (true);
            System.out.println(strings[4]);
            return true;
        } catch (Exception e) {
            if (AccessPointCollector.isVerbose(collector)) {
                System.out.println(strings[0]);
            }
        }
        return false;
    }
}
