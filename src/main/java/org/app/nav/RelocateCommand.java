/*
 * Handles a command that takes a record and then either a WGS84 position or a second record plus a
 * position, and logs them through a TransferLogSink. When ReverseCommand.enabled is set, the first
 * record is also passed to the RecordEditor given as env. Every reply goes to reportError, and
 * execute returns false.
 */
package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.RecordEditor;
import org.cyvadex.ios.common.TypedRecord;

public class RelocateCommand extends Command {
	
	/**
	 * Receives logged positions and transfers; fixed at construction.
	 */
	public final TransferLogSink editor;

	public RelocateCommand(TransferLogSink editor) {
		super(strings[5], strings[6]);
		this.editor = editor;
	}
	
	@Override
	public boolean execute(String[] args, PrintWriter out, Object env) {
		String response = null;
		// Two or three arguments are accepted; null or any other count replies strings[4].
		if (args == null || args.length < 2 || args.length > 3) {
			response = strings[4];
		}
		else {
			TypedRecord obj = RecordParser.parseLongRecord(args[0]);
			if (obj == null) {
				response = strings[2];
			}
			else {
				// Two-argument form: args[1] must be a WGS84 position, and it is logged before any
				// further check. With ReverseCommand.enabled clear the reply is strings[0];
				// otherwise execution continues and args[1] is read again as a record.
				if (args.length == 2) {
					PositionWGS84 pos = RecordParser.parsePositionWGS84(args[1]);
					if (pos == null) {
						response = strings[3];
						reportError(out, response); return false;
					}
					editor.logPositionWgs(obj, pos);
					
					if (!ReverseCommand.enabled) {
						response = strings[0];
						reportError(out, response); return false;
					}
				}
				
				// The first record's id is passed as context when the second is parsed.
				TypedRecord src = RecordParser.parseRecord(args[1], Long.valueOf(obj.getId()));
				if (src == null) {
					response = strings[2];
				}
				else if (strings[1].equalsIgnoreCase(src.getKind().label)) {
					RecordEditor prevEditor = (RecordEditor) env;
					prevEditor.setRecord(obj);
					response = strings[0];
				}
				else {
					PositionWGS84 pos = RecordParser.parsePositionWGS84(args[2]);
					if (pos == null) {
						response = strings[3];
					}
					else {
						editor.logTransfer(obj, src, pos);
						// The transfer is always logged at this point; only the editor update
						// depends on ReverseCommand.enabled.
						if (ReverseCommand.enabled) {
							RecordEditor prevEditor = (RecordEditor) env;
							prevEditor.setRecord(obj);
						}
						response = strings[0];
					}
				}
			}
		}
		
		reportError(out, response);
		return false;
	}

	public static final String[] strings;
	static {
		String[] buf = new String[7];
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
					c ^= 'e';
					break;
				case 1:
					c ^= '&';
					break;
				case 2:
					c ^= '2';
					break;
				case 3:
					c ^= '\r';
					break;
				default:
					c ^= 'w';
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
