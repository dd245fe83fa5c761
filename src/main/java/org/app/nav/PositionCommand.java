/*
 * Console command that reports a WGS84 position from the NavigationEngine. With no argument it
 * formats the engine's own position. With one argument it parses a labelled record and formats the
 * position of that record. A null array or more than one argument gives a usage message, and a
 * parse failure gives another message from the string table. Every outcome goes through
 * reportError.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class PositionCommand extends Command {

    public static final String[] strings;
    public final NavigationEngine navigator;

    // Decodes the string table.
    static {
        // Four passes fill slots 0 to 3 in order, and step 2 writes the last slot and publishes
        // the table.
        String[] table = new String[4];
        String encoded = "";
        int step = -1;
        int index = 0;
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = chars[pos];
                int key = pos % 5;
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 127 : 19 : 89 : 68 : 6));
            }
            String decoded = new String(chars).intern();
            if (step != 0) {
                if (step != 1) {
                    if (step != 2) {
                        table[index] = decoded;
                        encoded = "";
                        step = 0;
                        index = 1;
                        continue;
                    }
                    table[index] = decoded;
                    strings = table;
                    break;
                }
                table[index] = decoded;
                encoded = "";
                step = 2;
                index = 3;
            } else {
                table[index] = decoded;
                encoded = "";
                step = 1;
                index = 2;
            }
        }
    }

    public PositionCommand(NavigationEngine navigator) {
        super(strings[3], strings[2]);
        this.navigator = navigator;
    }

    @Override
    public boolean execute(String[] arguments, PrintWriter out, Object source) {
        String result;
        // Zero arguments are allowed here, unlike the one-argument commands; only null or more
        // than one argument is rejected.
        if (arguments == null || arguments.length > 1) {
            result = strings[1];
        } else {
            PositionWGS84 position;
            if (arguments.length == 0) {
                position = navigator.getWgs84Position();
                result = NavDataFormat.format(position);
            } else {
                // The second parameter of parseRecordWithLabel is passed as null here; a null
                // result means the argument did not parse.
                TypedRecord tag = RecordParser.parseRecordWithLabel(arguments[0], null);
                if (tag == null) {
                    result = strings[0];
                } else {
                    position = navigator.getWgs84PositionOf(tag);
                    result = NavDataFormat.format(position);
                }
            }
        }
        // The formatted position also goes through reportError, and execute returns false in every
        // case.
        reportError(out, result);
        return false;
    }

}
