/*
 * Handles a command that passes a data container, a position and an end position to a PositionSink
 * through acceptTransition. execute takes three arguments, or four with a leading record that is
 * parsed only to check it. Arguments are parsed in order, and the first one that fails picks the
 * reply. The last argument is either a keyword from the strings table, meaning the site origin, or
 * another position. Every outcome, success included, goes to reportError, and execute returns
 * false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;

public class AcceptTransitionCommand extends Command {
	
	/**
	 * Receives every accepted transition; it is public and not final.
	 */
	public PositionSink updater;

	public AcceptTransitionCommand(PositionSink updater) {
		super(strings[1], strings[0]);
		this.updater = updater;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object env) {
		String response = null;
		// Null arguments, or a count outside 3..4, reply with strings[2] before anything is
		// parsed.
		if (args == null || args.length < 3 || args.length > 4) {
			response = strings[2];
		}
		else {
			// Built on every valid call, but used only when the last argument equals strings[7].
			Position3D start = new Position3D(Site.getOrigin());
			DataCollection pack;
			Position3D end;
			if (args.length != 3) {
				// In the four-argument form the record is only checked for null and never passed
				// on; its failure reply strings[6] comes before all later checks.
				TypedRecord source = RecordParser.parseRecord(args[0], null);
				if (source == null) {
					response = strings[6];
				}
				else {
					pack = RecordParser.parseDataContainer(args[1]);
					if (pack == null) {
						response = strings[5];
					}
					else {
						Position3D pos = RecordParser.parsePosition3D(args[2]);
						if (pos == null) {
							response = strings[4];
						}
						else {
							// args[3] is compared with the keyword first, so a match never reaches
							// parsePosition3D; both paths call acceptTransition and then reply
							// strings[3].
							if (strings[7].equals(args[3])) {
								end = start;
								updater.acceptTransition(pack, pos, end);
								response = strings[3];
							}
							else {
								end = RecordParser.parsePosition3D(args[3]);
								if (end == null) {
									response = strings[4];
								}
								else {
									updater.acceptTransition(pack, pos, end);
									response = strings[3];
								}
							}
						}
					}
				}
			}
			else {
				// In the three-argument form every index moves down by one: container at 0,
				// position at 1, end at 2, with the same replies.
				pack = RecordParser.parseDataContainer(args[0]);
				if (pack == null) {
					response = strings[5];
				}
				else {
					Position3D pos = RecordParser.parsePosition3D(args[1]);
					if (pos == null) {
						response = strings[4];
					}
					else {
						if (strings[7].equals(args[2])) {
							end = start;
							updater.acceptTransition(pack, pos, end);
							response = strings[3];
						}
						else {
							end = RecordParser.parsePosition3D(args[2]);
							if (end == null) {
								response = strings[4];
							}
							else {
								updater.acceptTransition(pack, pos, end);
								response = strings[3];
							}
						}
					}
				}
			}
		}
		
		reportError(out, response);
		return false;
	}

	/**
	 * Eight entries, filled once during class initialization: 2, 4, 5 and 6 are failure replies, 3
	 * is the success reply, 7 is the end keyword, and 0 and 1 go to the Command constructor.
	 */
	public static final String[] strings;
	static {
		String[] buf = new String[8];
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
				// Each character is XORed with one of five values chosen by its position mod 5;
				// for example, position 7 uses the case 2 value because 7 % 5 = 2.
				switch (i % 5) {
				case 0:
					c ^= 'b';
					break;
				case 1:
					c ^= '^';
					break;
				case 2:
					c ^= 'Z';
					break;
				case 3:
					c ^= 'g';
					break;
				default:
					c ^= '{';
					break;
				}
				chars[i] = c;
			}
			s = new String(chars).intern();
			// cleaner starts at -1, so the default branch fills slot 0; each case then fills the
			// next slot, and case 6 fills slot 7 and publishes buf after eight passes.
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
				cleaner = 4;
				s = "";
				index = 5;
				break;
			case 4:
				buf[index] = s;
				cleaner = 5;
				s = "";
				index = 6;
				break;
			case 5:
				buf[index] = s;
				cleaner = 6;
				s = "";
				index = 7;
				break;
			case 6:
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
