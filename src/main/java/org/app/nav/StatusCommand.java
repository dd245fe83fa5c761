/*
 * Replies with the NavigationEngine's current id, formatted by NavDataFormat, when the argument
 * array is empty, and with strings[0] otherwise. The reply always goes to reportError, and execute
 * returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;

public class StatusCommand extends Command {

	public final NavigationEngine reporter;
	
	public StatusCommand(NavigationEngine reporter) {
		super(strings[1], strings[2]);
		this.reporter = reporter;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object env) {
		String response;
		// A null array fails the first test and a non-empty one fails the second, so both reply
		// strings[0]; because length is never negative, <= 0 means exactly zero.
		if (args != null && args.length <= 0)
			response = NavDataFormat.formatHandle(reporter.getCurrentId());
		else
			response = strings[0];
		
		reportError(out, response);
		return false;
	}
	
	public static final String[] strings;
	static {
		// Three entries: 0 is the reply for wrong arguments, and 1 and 2 go to the Command
		// constructor.
		String[] buf = new String[3];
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
					c ^= 'M';
					break;
				case 1:
					c ^= 'E';
					break;
				case 2:
					c ^= 's';
					break;
				case 3:
					c ^= 'c';
					break;
				default:
					c ^= '0';
					break;
				}
				chars[i] = c;
			}
			s = new String(chars).intern();
			switch (cleaner) {
			case 0:
				buf[index] = s;
				cleaner = 1;
				s = "";
				index = 2;
				break;
			case 1:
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
