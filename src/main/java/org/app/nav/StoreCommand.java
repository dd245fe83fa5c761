package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.Base64Data;

/** Shell command: logs Base64 data, of a record or alone. */
public class StoreCommand extends Command {

	public final NavLogSink sink;

	public StoreCommand(NavLogSink sink) {
		super("base64", "base64 [<record>] <base64 data>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args != null && args.length == 2 ? RecordParser.parseRecord(args[0], null) : null;
		Base64Data data = args == null || args.length < 1 || args.length > 2 ? null : RecordParser.parseBase64Data(args[args.length - 1]);
		if (data == null || (args.length == 2 && rec == null)) {
			reportError(out, usage);
			return false;
		}
		if (rec == null)
			sink.logBase64(data);
		else
			sink.logBase64(rec, data);
		reportError(out, data.getValue());
		return true;
	}
}
