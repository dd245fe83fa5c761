/*
 * Shell command that takes a record and either logs text for it, or, given a second record, logs a
 * transfer between the two through a TransferLogSink. In the transfer case it then asks the
 * command context to describe a command built from the arguments. Each outcome is reported through
 * reportError with a message from STRINGS, and execute always returns false. The
 * ReverseCommand.enabled flag decides whether a transfer stops after logging or goes on to the
 * describe step.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.CommandContext;
import org.cyvadex.ios.common.TypedRecord;

/**
 * Shell command that logs text for a record, or for a transfer between two records.
 */
public class LinkCommand extends Command {

    /**
     * Receives the logText and logTransfer calls; it is final and set once by the constructor.
     */
    public final TransferLogSink handler;

    /**
     * Ctor, setting the name and description.
     */
    public LinkCommand(TransferLogSink handler) {
        super(STRINGS[7],STRINGS[8]);
        this.handler = handler;
    }

    @Override
    public boolean execute(String[] args, PrintWriter out, Object context) {
        // Read once per call, so a change to ReverseCommand.enabled during execute is not seen.
        boolean enabled = ReverseCommand.enabled;
        // Kept when args is null or holds other than two or three entries.
        String err = STRINGS[6];
        if ((args != null) && ((args.length >= 2) && (args.length <= 3))) {
            // The first argument must parse as a checked long record; its id later scopes the
            // label lookup of the second argument.
            TypedRecord rec = RecordParser.parseCheckedLongRecord(args[0]);
            if (rec == null) {
                err = STRINGS[4];
            } else {
                if (args.length == 2) {
                    // With exactly two arguments the second is text whose wrapper is stripped; a
                    // null result is reported with STRINGS[0].
                    String str = RecordParser.stripWrapper(args[1]);
                    if (str == null) {
                        reportError(out, STRINGS[0]);
                        return false;
                    }
                    handler.logText(rec, str);
                    // After the text is logged, STRINGS[5] is reported and execute returns,
                    // whatever enabled holds.
                    if (!enabled) {
                        reportError(out, STRINGS[5]);
                        return false;
                    }
                    reportError(out, STRINGS[5]);
                    return false;
                }
                TypedRecord output = RecordParser.parseRecordWithLabel(args[1], rec.getId());
                if (output == null) {
                    err = STRINGS[4];
                } else {
                    // When the second record's code equals STRINGS[3], no transfer is logged and
                    // control goes straight to the describe step.
                    if (!STRINGS[3].equals(output.getCode())) {
                        String str = RecordParser.stripWrapper(args[2]);
                        if (str == null) {
                            reportError(out, STRINGS[0]);
                            return false;
                        }
                        handler.logTransfer(rec, output, str);
                        // With enabled false the command stops after logging the transfer and
                        // reports STRINGS[5].
                        if (!enabled) {
                            reportError(out, STRINGS[5]);
                            return false;
                        }
                    }
                    // Built from STRINGS[2], the three raw arguments and STRINGS[1]; args[2]
                    // exists here because two-argument calls have already returned.
                    String cmd = new StringBuilder(STRINGS[2]).append(args[0]).append("").append(args[1]).append("").append(args[2]).append(STRINGS[1]).toString();
                    // The context must be a CommandContext or the cast throws; whatever describe
                    // returns becomes the reported message.
                    CommandContext cmdContext = (CommandContext) context;
                    err = cmdContext.describe(rec, cmd);
                }
            }
        }
        reportError(out,err);
        return false;
    }

    public static final String[] STRINGS;
    static{
        // Fills the nine slots in order: slot 0 on the first pass, then one slot per state from 0
        // to 7, each pass XORing the pending characters in place with a key that repeats every
        // five positions.
        String[] values = new String[9];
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
                        key = 25;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 84;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 5;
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
                    state = 5;
                    pending = "".toCharArray();
                    slot = 6;
                    continue;
                case 5:
                    values[slot] = decoded;
                    state = 6;
                    pending = "".toCharArray();
                    slot = 7;
                    continue;
                case 6:
                    values[slot] = decoded;
                    state = 7;
                    pending = "".toCharArray();
                    slot = 8;
                    continue;
                case 7:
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
