/*
 * Shell command that parses a GPS record from its arguments and hands it to a PositionSink. An
 * optional leading device record must parse before the GPS data is read. The outcome is always
 * written to the output through reportError, using one of the strings in STRINGS, whether or not
 * the GPS data was accepted, and execute always returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.GPSData;

public class AcceptGpsCommand extends Command {

    /**
     * Receives every GPS record that parses; it is public and not final, so it can be replaced
     * after construction.
     */
    public PositionSink target;

    public AcceptGpsCommand(PositionSink target) {
    	// STRINGS is filled by the static initializer when the class loads, so it is ready before
    	// any constructor runs.
    	super(STRINGS[4],STRINGS[5]);
    	this.target = target;
    }

    @Override
    public boolean execute(String[] args, PrintWriter out, Object context) {
        // Stays at STRINGS[0] when args is null or has fewer than one or more than two entries, so
        // that message is reported for a wrong argument count.
        String err = STRINGS[0];
        if ((args != null) && ((args.length >= 1) && (args.length <= 2))) {
        	GPSData gps;
        	if (args.length == 1) {
        		gps = RecordParser.parseGpsData(args[0]);
        		if (gps == null) {
        			err = STRINGS[3];
        		} else {
                    target.acceptGps(gps);
                    err = STRINGS[2];
        		}
        	} else {
        		// With two arguments the first must parse as a record; it is only checked for null
        		// and is not passed on to the sink.
        		TypedRecord device = RecordParser.parseRecord(args[0],null);
        		if (device == null) {
        			err = STRINGS[1];
        		} else {
        			gps = RecordParser.parseGpsData(args[1]);
        			if (gps == null) {
        				err = STRINGS[3];
        			} else {
        				target.acceptGps(gps);
                        err = STRINGS[2];
        			}
        		}
        	}
        }
        // Every path, including a successful acceptGps, ends here; the message chosen above is the
        // only feedback the caller gets.
        reportError(out,err);
        return false;
    }

    public static final String[] STRINGS;
    static{
        // Fills the six slots in order: each pass XORs the pending characters in place with a key
        // that repeats every five positions, stores the result in the current slot and moves to
        // the next state, and the pass in state 4 fills slot 5 and leaves the loop.
        String[] values = new String[6];
        char[] pending = "".toCharArray();
        int state = -1;
        int slot = 0;
        while (true) {
            char[] chars = pending;
            char[] work = chars;
            int length = work.length;
            for (int pos = 0; length > pos; pos++) {
                char ch = work[pos];
                int keyIndex = pos % 5;
                char key;
                switch(keyIndex){
                    case 0:
                        key = 'K';
                        break;
                    case 1:
                        key = 'X';
                        break;
                    case 2:
                        key = '6';
                        break;
                    case 3:
                        key = 'G';
                        break;
                    default:
                        key = 'z';
                        break;
                }
                work[pos] = (char) (ch ^ key);
            }
            String decoded = new String(chars).intern();
            switch(state){
                case 0:
                    values[slot] = decoded;
                    state = 1;
                    pending = "".toCharArray();
                    slot = 2;
                    continue;
                case 1:
                    values[slot] = decoded;
                    state = 2;
                    pending = "".toCharArray();
                    slot = 3;
                    continue;
                case 2:
                    values[slot] = decoded;
                    state = 3;
                    pending = "".toCharArray();
                    slot = 4;
                    continue;
                case 3:
                    values[slot] = decoded;
                    state = 4;
                    pending = "".toCharArray();
                    slot = 5;
                    continue;
                case 4:
                    values[slot] = decoded;
                    break;
                default:
                    values[slot] = decoded;
                    state = 0;
                    pending = "".toCharArray();
                    slot = 1;
                    continue;
            }
            break;
        }
        STRINGS = values;
    }
}
