/*
 * Console command that takes exactly one argument, parses it as a metric Position3D, converts it
 * to a WGS84 position with the NavigationEngine's toGeodetic and writes the formatted result. A
 * wrong argument count or a value that does not parse gives a fixed message from the string table.
 * Every outcome goes through reportError, and execute always returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

public class Position3DCommand extends Command {

	public static final String[] strings;
    public final NavigationEngine navigator;

    // Decodes the string table.
    static {
        // Four passes fill slots 0 to 3 in order, and step 2 writes slot 3 and publishes the
        // table.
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
                chars[pos] = (char) (ch ^ (key != 0 ? key != 1 ? key != 2 ? key != 3 ? 65 : 117 : 69 : 99 : 113));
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
            
    public Position3DCommand(NavigationEngine navigator) {
        // Table entries 2 and 3 go to the Command constructor in that order, the reverse of
        // AltitudeCommand.
        super(strings[2], strings[3]);
        this.navigator = navigator;
    }
        
    @Override
    public boolean execute(String[] args, PrintWriter out, Object source) {
        String result;
        // Exactly one argument is needed; null, none or several give the message from slot 1.
        if (args == null || args.length != 1) {
            result = strings[1];
        } else {
            Position3D metric = RecordParser.parsePosition3D(args[0]);
            if (metric == null) {
                result = strings[0];
            } else {
                // Only a parsed value reaches the engine, because a null parse result is answered
                // with the message from slot 0.
                PositionWGS84 location = navigator.toGeodetic(metric);
                result = NavDataFormat.format(location);
            }
        }
        reportError(out, result);
        return false;
    }

}
