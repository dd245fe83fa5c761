/*
 * Console command that interpolates a WGS84 position between two records with the
 * PositionConverter. The first argument is parsed as a checked long record. The second record
 * comes either from the optional second argument or, when that is missing, from text built around
 * a value in the configuration store. Both are parsed with the first record's id. A wrong argument
 * count gives a usage message, and a parse failure gives another message from the string table.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class RouteCommand extends Command {

	public static final String[] strings;
    public final PositionConverter source;

    // Decodes the string table.
    static {
        // Eight passes fill slots 0 to 7 in order; the default branch handles the first pass, when
        // step is -1, and case 6 writes slot 7 and publishes the table.
        String[] table = new String[8];
        String encoded = "";
        int step = -1;
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int keyIndex = pos % 5;
                int key;
                // Keys by position modulo 5: 0 gives 26, 1 gives 34, 2 gives 26, 3 gives 4 and 4
                // gives 58.
                if (keyIndex != 0) {
                    if (keyIndex == 1) {
                        key = 34;
                    } else if (keyIndex != 2) {
                        key = keyIndex != 3 ? 58 : 4;
                    } else {
                        key = 26;
                    }
                } else {
                    key = 26;
                }
                chars[pos] = (char) (ch ^ key);
            }
            String decoded = new String(chars).intern();
            switch (step) {
                case 0:
                    table[index] = decoded;
                    encoded = "";
                    step = 1;
                    index = 2;
                    continue;
                case 1:
                    table[index] = decoded;
                    encoded = "";
                    step = 2;
                    index = 3;
                    continue;
                case 2:
                    table[index] = decoded;
                    encoded = "";
                    step = 3;
                    index = 4;
                    continue;
                case 3:
                    table[index] = decoded;
                    encoded = "";
                    step = 4;
                    index = 5;
                    continue;
                case 4:
                    table[index] = decoded;
                    encoded = "";
                    step = 5;
                    index = 6;
                    continue;
                case 5:
                    table[index] = decoded;
                    index = 7;
                    encoded = "";
                    step = 6;
                    continue;
                case 6:
                    table[index] = decoded;
                    strings = table;
                    break;
                default:
                    table[index] = decoded;
                    encoded = "";
                    step = 0;
                    index = 1;
                    continue;
            }
            // The break in case 6 only leaves the switch; this break ends the while loop after the
            // table is published.
            break;
        }
    }
        
    public RouteCommand(PositionConverter source) {
        super(strings[7], strings[6]);
        this.source = source;
    }
        
    @Override
    public boolean execute(String[] args, PrintWriter out, Object source) {
        String result;
        // One or two arguments are accepted; null, none or three or more give the message from
        // slot 1.
        if (args == null || args.length < 1 || args.length > 2) {
            result = strings[1];
        } else {
            TypedRecord from = RecordParser.parseCheckedLongRecord(args[0]);
            if (from == null) {
                // A failed parse of the first argument and a failed parse of the second give the
                // same message from slot 2.
                result = strings[2];
            } else {
                TypedRecord to;
                if (args.length == 1) {
                    // With one argument, the second record's text is table entry 3, then the
                    // configured value, then table entry 4, and it is parsed with the first
                    // record's id.
                    to = RecordParser.parseRecordWithLabel(
                        new StringBuilder(strings[3])
                            .append(org.cyvadex.ios.common.conf.ConfigManager.store.getOrDefault(strings[5], strings[0]))
                            .append(strings[4])
                            .toString(), from.getId());
                    PositionWGS84 location = this.source.interpolate(from, to);
                    result = NavDataFormat.format(location);
                } else {
                    // An explicit second argument is parsed with the first record's id, the same
                    // way as the configured text.
                    to = RecordParser.parseRecordWithLabel(args[1], from.getId());
                    if (to == null) {
                        result = strings[2];
                    } else {
                        PositionWGS84 location = this.source.interpolate(from, to);
                        result = NavDataFormat.format(location);
                    }
                }
            }
        }
        // The interpolated position or the error text goes through reportError, and execute always
        // returns false.
        reportError(out, result);
        return false;
    }

}
