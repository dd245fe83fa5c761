/*
 * Implements a shell command that takes one or two record arguments, parses them with
 * RecordParser, asks the PositionConverter for the offset between the two records and writes the
 * formatted Position3D to the output. With one argument, the second record comes from a label
 * built from string-table entries around a configuration value and carries the first record's id.
 * Every path writes its text through reportError and returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Shell command that prints the position offset between two records.
 */
public class OffsetCommand extends Command  {

	/**
	 * Supplies getOffset for the two parsed records.
	 */
	public final PositionConverter resolver;
	
	public OffsetCommand(PositionConverter resolver)  {
		// Both arguments come from the string table, filled before any instance exists.
		super(strings[7],strings[6]);
		this.resolver = resolver;
	}
	
	@Override
	public boolean execute(String[] args, PrintWriter out, Object source)  {
		// Printed unchanged when the argument count is outside 1..2.
		String result = strings[3];
		
		if (args != null && args.length >= 1  && args.length <= 2) {
			// The first argument must parse as a record; otherwise an error entry is printed and
			// the command stops.
			TypedRecord rec = RecordParser.parseCheckedLongRecord(args[0]);
			if (rec == null) {
				reportError(out, strings[1]);
				return false;
			}

			TypedRecord dest = null;
			
            if (args.length == 1)
            {
                // The label is a prefix string, the configured value (or its default) and a suffix
                // string, parsed with the first record's id.
                dest = RecordParser.parseRecordWithLabel(strings[5]+ConfigManager.store.getOrDefault(strings[0], strings[2])+strings[4], Long.valueOf(rec.getId()));
                Position3D offset = resolver.getOffset(rec, dest);
                result =  NavDataFormat.format(offset);
                reportError(out, result);
                return false;
            }

            // With two arguments the second one is the label, again tied to the first record's id.
            dest = RecordParser.parseRecordWithLabel(args[1], Long.valueOf(rec.getId()));
            if (dest == null) {
                reportError(out, strings[1]);
                return false;
            }
            
            Position3D offset = resolver.getOffset(rec, dest);
			result = NavDataFormat.format(offset);	
			
		}
		
		reportError(out, result);
		return false;
	}


    public static final String[] strings;
    // decodes the string table
    static 
    {
        // Same XOR scheme as the other string tables, with its own five-character key: the default
        // branch fills slot 0, cases 0 to 5 advance one slot each, and case 6 ends the loop after
        // slot 7.
        String[] temp = new String[8];
        String encoded = "";
        int subIndex = -1;
        int index = 0;
        decode:
        while (true)
        {
            char[] chars = encoded.toCharArray();
            for (int pos = 0; pos < chars.length; pos++)
            {
                char c = chars[pos];
                switch (pos % 5)
                {
                case 0:
                    c ^= 't';
                    break;
                case 1:
                    c ^= 'D';
                    break;
                case 2:
                    c ^= 'P';
                    break;
                case 3:
                    c ^= 'M';
                    break;
                default:
                    c ^= 23;
                }
                chars[pos] = c;
            }
            String decoded = new String(chars).intern();
            temp[index] = decoded;
            switch (subIndex)
            {
            case 0:
                encoded = "";
                subIndex = 1;
                index = 2;
                continue;
            case 1:
                encoded = "";
                subIndex = 2;
                index = 3;
                continue;
            case 2:
                encoded = "";
                subIndex = 3;
                index = 4;
                continue;
            case 3:
                encoded = "";
                subIndex = 4;
                index = 5;
                continue;
            case 4:
                encoded = "";
                subIndex = 5;
                index = 6;
                continue;
            case 5:
                index = 7;
                encoded = "";
                subIndex = 6;
                continue;
            case 6:
                break decode;
            default:
                encoded = "";
                subIndex = 0;
                index = 1;
                continue;
            }
        }
        strings = temp;
    }
}
