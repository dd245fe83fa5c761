package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.DataCollection;
import org.cyvadex.ios.nav.pos.Position3D;

/** Shell command: logs a record's move (its sample, the position it left and the one it reached). */
public class TransitionLogCommand extends Command {

	public final SampleLogSink listener;

	public TransitionLogCommand(SampleLogSink listener) {
		super("transition", "transition <record> <data> <position> [<position>]");
		this.listener = listener;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args == null || args.length < 3 || args.length > 4 ? null : RecordParser.parseLongRecord(args[0]);
		DataCollection data = rec == null ? null : RecordParser.parseDataContainer(args[1]);
		Position3D begin = data == null ? null : RecordParser.parsePosition3D(args[2]);
		if (begin == null) {
			reportError(out, usage);
			return false;
		}
		Position3D end = args.length == 4 ? RecordParser.parsePosition3D(args[3]) : null;
		if (args.length == 4 && end == null) {
			reportError(out, usage);
			return false;
		}
		listener.logTransition(rec, data, begin, end);
		reportError(out, NavDataFormat.format(data));
		return true;
	}
}
