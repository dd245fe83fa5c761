/*
 * Console command that logs a target WGS84 position to a NavLogSink. With one argument the
 * position alone is logged, and if ReverseCommand.enabled is false the command stops there. With
 * two, a record and a position are logged as a pair. Messages go through reportError, and execute
 * always returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Komenda konsoli
 *
 */

public class SetTargetCommand extends Command {

	/**
	 * Index 0 means success, 1 a bad position, 2 a wrong argument count and 3 a bad record; 4 and
	 * 5 go to the constructor.
	 */
	public static final String[] TEXTS = { decode(""), decode(""), decode(""),
			decode(""), decode(""), decode("") };

	public final NavLogSink target; 
	
	public SetTargetCommand(NavLogSink target) {
		super(TEXTS[4], TEXTS[5]);
		this.target = target; 
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object context) {
		String msg;
		if (args!=null && args.length>=1 && args.length<=2) {
			if (args.length==1) {
				PositionWGS84 rec1 = RecordParser.parsePositionWGS84(args[0]);
				if (rec1==null) {
					msg = TEXTS[1];
					reportError(out, msg);
					return false;
				}
				target.logPositionWgs(rec1);
				if (!ReverseCommand.enabled) {
					msg = TEXTS[0];
					reportError(out, msg);
					return false;
				}
			}
			// The record is parsed with a null base id, unlike the three-argument form in
			// SetPositionCommand.
			TypedRecord rec1 = RecordParser.parseRecord(args[0],null);
			if (rec1==null) {
				msg=TEXTS[3];
			} else {
				PositionWGS84 pos = RecordParser.parsePositionWGS84(args[1]);
				if (pos==null) {
					msg = TEXTS[1];
				} else {
					target.logPositionWgs(rec1, pos);
					msg = TEXTS[0];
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
				key = 59;
				break;
			case 1:
				key = 4;
				break;
			case 2:
				key = 110;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 117;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
}
