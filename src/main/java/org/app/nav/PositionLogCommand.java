package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.pos.Position3D;

/** Shell command: logs a local position, of a record or alone. */
public class PositionLogCommand extends Command {

	public final NavLogSink sink;

	public PositionLogCommand(NavLogSink sink) {
		super("poslog", "poslog [<record>] <position>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args != null && args.length == 2 ? RecordParser.parseRecord(args[0], null) : null;
		Position3D pos = args == null || args.length < 1 || args.length > 2 ? null : RecordParser.parsePosition3D(args[args.length - 1]);
		if (pos == null || (args.length == 2 && rec == null)) {
			reportError(out, usage);
			return false;
		}
		if (rec == null)
			sink.logPosition(pos);
		else
			sink.logPosition(rec, pos);
		reportError(out, NavDataFormat.format(pos));
		return true;
	}
}
