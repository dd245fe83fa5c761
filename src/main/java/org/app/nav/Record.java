/*
 * Command that logs Base64 data to a NavLogSink, optionally tagged with a parsed record. With one
 * argument only the data is parsed and logged; with two, the first is parsed as a record and the
 * second as data, and both go to the sink together. Any other argument count, or a value that
 * fails to parse, reports a message from the strings table instead. Every path writes a message
 * through reportError and returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.Base64Data;

public class Record extends Command {

	public final NavLogSink sink;

	public Record(final NavLogSink sink) {
		super(strings[1], strings[0]);
		this.sink = sink;
	}

	@Override
	public boolean execute(final String args[], final PrintWriter out, final Object context) {
		String text;
		// Null arguments, or a count other than one or two, fall through to the usage message in
		// strings[3].
		if(args != null && args.length >= 1 && args.length <= 2) {
			if(args.length == 1) {
				// A value that fails to parse stops the command before the sink is called.
				final Base64Data data = RecordParser.parseBase64Data(args[0]);
				if(data == null) {
					reportError(out, strings[2]);
					return false;
				}
				sink.logBase64(data);
				if(!CommandFlags.active) {
					text = strings[5];
					reportError(out, text);
					return false;
				}
				reportError(out, strings[5]);
				return false;
			}
			// The record is parsed with null as the second argument, whereas UpdateCommand passes
			// the first record's id there.
			final TypedRecord r = RecordParser.parseRecord(args[0], null);
			if(r == null) {
				text = strings[4];
			} else {
				final Base64Data data = RecordParser.parseBase64Data(args[1]);
				if(data == null) {
					reportError(out, strings[2]);
					return false;
				}
				sink.logBase64(r, data);
				text = strings[5];
			}
		} else {
			text = strings[3];
		}
		reportError(out, text);
		return false;
	}

	public static final String strings[];
	// Decodes the XOR-masked message strings.
	static {
		// Six entries: the default case fills index 0, cases 0 to 3 fill indexes 1 to 4, and case
		// 4 fills index 5 and exits; ix=3 is masked with 81.
		final String[] r = new String[6];
		int i = -1;
		String buf = "";
		int cb = 0;
		decode:
		for(;;) {
			final char[] chars = buf.toCharArray();
			final int length = chars.length;
			for(int ix=0; length>ix; ix++) {
				final char c = chars[ix];
				final int n = ix%5;
				final int v = n==0 ? 26 : n==1 ? 90 : n==2 ? 27 : n==3 ? 81 : 82;
				chars[ix] = (char)(c^v);
			}
			final String str = new String(chars).intern();
			switch(i) {
			case 0:
				r[cb] = str;
				buf = "";
				i = 1;
				cb = 2;
				break;
			case 1:
				r[cb] = str;
				buf = "";
				i = 2;
				cb = 3;
				break;
			case 2:
				r[cb] = str;
				buf = "";
				i = 3;
				cb = 4;
				break;
			case 3:
				r[cb] = str;
				buf = "";
				i = 4;
				cb = 5;
				break;
			case 4:
				r[cb] = str;
				break decode;
			default:
				r[cb] = str;
				buf = "";
				i = 0;
				cb = 1;
				break;
			}
		}
		strings = r;
	}

}
