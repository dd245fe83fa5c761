/*
 * Command that logs Base64 data to a TransferLogSink. The first argument is always parsed with
 * parseLongRecord. With two arguments the data in the second is logged against that record; with
 * three, the second argument is parsed as a record in the context of the first record's id and the
 * third as data, and the three are logged as a transfer. A wrong argument count or a failed parse
 * reports a message, and every path returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.Base64Data;

public class UpdateCommand extends Command {

	public final TransferLogSink sink;

	public UpdateCommand(final TransferLogSink sink) {
		super(strings[4], strings[5]);
		this.sink = sink;
	}

	@Override
	public boolean execute(final String[] args, final PrintWriter out, final Object context) {
		String text;
		// Only two or three arguments are accepted; null or any other count reports strings[0].
		if(args==null || args.length<2 || args.length>3) {
			text = strings[0];
			reportError(out, text);
		} else {
			final TypedRecord leftmost = RecordParser.parseLongRecord(args[0]);
			if(leftmost==null) {
				text = strings[3];
				reportError(out, text);
			} else {
				if(args.length==2) {
					final Base64Data data = RecordParser.parseBase64Data(args[1]);
					if(data==null) {
						reportError(out, strings[1]);
						return false;
					}
					sink.logBase64(leftmost, data);
					if(!CommandFlags.active) {
						text = strings[2];
						reportError(out, text);
						return false;
					}
					reportError(out, strings[2]);
					return false;
				}
				// The first record's id is passed in, so the second record is parsed relative to
				// the first.
				final TypedRecord rightmost = RecordParser.parseRecord(args[1], leftmost.getId());
				if(rightmost==null) {
					text = strings[3];
					reportError(out, text);
				} else {
					final Base64Data data = RecordParser.parseBase64Data(args[2]);
					if(data==null) {
						reportError(out, strings[1]);
						return false;
					}
					// The sink is called only after both records and the data have parsed, so a
					// bad data argument leaves the sink untouched.
					sink.logTransfer(leftmost, rightmost, data);
					text = strings[2];
					reportError(out, text);
				}
			}
		}
		return false;
	}

	public static final String strings[];
	// Decodes the XOR-masked message strings.
	static {
		// Same layout as the other tables: the default case fills index 0, and case 4 fills index
		// 5 and exits; here ix=5 gives 5%5=0 and the value 67.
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
				final int v = n==0 ? 67 : n==1 ? 11 : n==2 ? 42 : n==3 ? 81 : 55;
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
