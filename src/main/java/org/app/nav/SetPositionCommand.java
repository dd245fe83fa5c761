/*
 * Console command that logs a record's position, or a transfer between two records, to a
 * TransferLogSink. Two arguments log a record and a 3D position. With three, the second record is
 * parsed using the first record's id; if its code matches TEXTS[6] (ignoring case), the first
 * record goes straight to the context's RecordHandler. Otherwise the third argument is logged as
 * the transfer position. Results go through reportError, and execute always returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.RecordHandler;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Komenda konsoli
 *
 */

public class SetPositionCommand extends Command {

	/**
	 * Indexes 0 and 1 go to the constructor; 2 means a wrong argument count, 3 a bad position, 4 a
	 * bad record and 5 success.
	 */
	public static final String[] TEXTS = { decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	public final TransferLogSink positions; 
	
	public SetPositionCommand(TransferLogSink positions) {
		super(TEXTS[0], TEXTS[1]);
		this.positions = positions; 
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object context) {
		// Read once, so one call sees a single value of the shared switch.
		boolean enabled = ReverseCommand.enabled;
		String msg;
		if (args!=null && args.length>=2 && args.length<=3) {
			TypedRecord rec1 = RecordParser.parseLongRecord(args[0]);
			if (rec1==null) {
				msg=TEXTS[4];
			} else {
				if (args.length==2) {
					Position3D pos = RecordParser.parsePosition3D(args[1]);
					if (pos==null) {
						msg = TEXTS[3];
						reportError(out, msg);
						return false;
					}
					// Here the position is logged whatever the switch says and both branches print
					// TEXTS[5]; the record is not handed to the context.
					positions.logPosition(rec1, pos);
					if (!enabled) {
						msg = TEXTS[5];
						reportError(out, msg);
						return false;
					}
					reportError(out, TEXTS[5]);
					return false;
				}
				TypedRecord rec2 = RecordParser.parseRecord(args[1],rec1.getId());
				if (rec2==null) {
					msg=TEXTS[4];
				} else {
					if (TEXTS[6].equalsIgnoreCase(rec2.getCode())) {
						((RecordHandler)context).handle(rec1);
						msg = TEXTS[5];
					} else {
						Position3D pos = RecordParser.parsePosition3D(args[2]);
						if (pos==null) {
							msg = TEXTS[3];
						} else {
							positions.logTransfer(rec1, rec2, pos);
							// After a transfer is logged, the record is handed on only when the
							// switch is on.
							if (enabled)
								((RecordHandler)context).handle(rec1);
							msg = TEXTS[5];
						}
					}
				}
			}
		} else {
			msg = TEXTS[2];
		}
		reportError(out, msg);
		return false;
	}

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 67;
				break;
			case 1:
				key = 112;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 99;
				break;
			default:
				key = 18;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
}
