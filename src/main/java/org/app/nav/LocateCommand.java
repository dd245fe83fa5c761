/*
 * Console command that resolves one argument to a location through the navigation engine. The
 * argument is read as a 3D position first and as a WGS84 position otherwise, and the location is
 * printed formatted or replaced by a message. Every outcome, success included, goes out through
 * reportError, and execute always returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Komenda konsoli
 *
 */

public class LocateCommand extends Command {

	/**
	 * Index 0 is printed when no location is found, 1 for a wrong argument count and 2 when
	 * neither parse succeeds; 4 and 3 go to the Command constructor.
	 */
	public static final String[] TEXTS = { decode(""), decode(""), decode(""),
			decode(""), decode("") };

	public final NavigationEngine locator; 
	
	public LocateCommand(NavigationEngine locator) {
		super(TEXTS[4], TEXTS[3]);
		this.locator = locator; 
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object context) {
		String msg;
		if (args!=null && args.length==1) {
			// The 3D form is tried first, so text that both parsers accept is never read as WGS84.
			Position3D pos = RecordParser.parsePosition3D(args[0]);
			Location loc;
			if (pos!=null) {
				loc = locator.getLocationAt(pos);
				if (loc==null)
					msg = TEXTS[0];
				else
					msg = NavDataFormat.format(loc);
			} else {
				PositionWGS84 wgs = RecordParser.parsePositionWGS84(args[0]);
				if (wgs==null) {
					msg = TEXTS[2];
				} else {
					loc = locator.toLocation(wgs);
					if (loc==null)
						msg = TEXTS[0];
					else
						msg = NavDataFormat.format(loc);
				}
			}
		} else {
			msg = TEXTS[1];
		}
		reportError(out, msg);
		return false;
	}

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		// Each character is XORed with a key picked by its index mod 5, so the five keys repeat
		// along the text; applying it twice gives back the input.
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 99;
				break;
			case 1:
				key = 67;
				break;
			case 2:
				key = 23;
				break;
			case 3:
				key = 79;
				break;
			default:
				key = 70;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}
	
}
