package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.data.DataCollection;

/** Shell command: hands a sample to the position sink. */
public class AcceptSampleCommand extends Command {

	public final PositionSink sink;

	public AcceptSampleCommand(PositionSink sink) {
		super("data", "data <data>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		DataCollection data = args == null || args.length != 1 ? null : RecordParser.parseDataContainer(args[0]);
		if (data == null) {
			reportError(out, usage);
			return false;
		}
		sink.acceptSample(data);
		reportError(out, NavDataFormat.format(data));
		return true;
	}
}
