/*
 * Converts one position argument to a Location through a PositionConverter and replies with it
 * formatted by NavDataFormat. The argument is tried first as a Position3D and passed to locate.
 * Only if that parse fails is it tried as a WGS84 position and passed to toLocation. Each reply
 * goes to reportError, and execute returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.common.Command;

public class WlanLocateCommand extends Command {
	public final PositionConverter finder;
	
	public WlanLocateCommand(PositionConverter finder) {
		super(strings[1], strings[0]);
		this.finder = finder;
	}
	
	@Override
	public boolean execute(String[] args, PrintWriter out, Object env) {
		String response = null;
		// Exactly one argument is allowed; null or any other count replies strings[4].
		if (args == null || args.length != 1) { 
			response = strings[4];
		}
		else {
			Position3D position = RecordParser.parsePosition3D(args[0]);
			if (position != null) {
				Location location = finder.locate(position);
				// A null Location from either converter replies strings[3], which differs from
				// strings[2] for an argument that neither parser accepts.
				response = (location == null) ? strings[3] : NavDataFormat.format(location);
			}
			else {
				PositionWGS84 posWGS84 = RecordParser.parsePositionWGS84(args[0]);
				if (posWGS84 == null) {
					response = strings[2];
				}
				else {
					Location location = finder.toLocation(posWGS84);
					response = (location == null) ? strings[3] : NavDataFormat.format(location);
				}
			}
		}
		reportError(out, response);
		return false;
	}
	
	public static final String[] strings;
	static {
		String[] buf = new String[5];
		int index = 0;
		char c;
		char[] chars;
		String s = "";
		int cleaner = -1;
		decode:
		while (true) {
			chars = s.toCharArray();
			for (int i = 0, e = chars.length; e > i; i++) {
				c = chars[i];
				switch (i % 5) {
				case 0:
					c ^= 'I';
					break;
				case 1:
					c ^= '<';
					break;
				case 2:
					c ^= ',';
					break;
				case 3:
					c ^= '8';
					break;
				default:
					c ^= '6';
					break;
				}
				chars[i] = c;
			}
			s = new String(chars).intern();
			// cleaner -1 fills slot 0, cases 0 to 3 fill slots 1 to 4, and case 3 then publishes
			// the five-entry table.
			switch (cleaner) {
			case 0:
				buf[index] = s;
				cleaner = 1;
				s = "";
				index = 2;
				break;
			case 1:
				buf[index] = s;
				cleaner = 2;
				s = "";
				index = 3;
				break;
			case 2:
				buf[index] = s;
				cleaner = 3;
				s = "";
				index = 4;
				break;
			case 3:
				buf[index] = s;
				strings = buf;
				break decode;
			default:
				buf[index] = s;
				cleaner = 0;
				s = "";
				index = 1;
			}
		}
	}

	
}
