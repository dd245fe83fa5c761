package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.HexData;

/** Shell command: logs hexadecimal data, of a record or alone. */
public class HexLogCommand extends Command {

	public final NavLogSink sink;

	public HexLogCommand(NavLogSink sink) {
		super("hexlog", "hexlog [<record>] <hex data>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args != null && args.length == 2 ? RecordParser.parseRecord(args[0], null) : null;
		HexData data = args == null || args.length < 1 || args.length > 2 ? null : RecordParser.parseHexData(args[args.length - 1]);
		if (data == null || (args.length == 2 && rec == null)) {
			reportError(out, usage);
			return false;
		}
		if (rec == null)
			sink.logHex(data);
		else
			sink.logHex(rec, data);
		reportError(out, data.getValue());
		return true;
	}
}
