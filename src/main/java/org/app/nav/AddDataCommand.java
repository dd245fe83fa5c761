package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.DataCollection;

/** Shell command: logs a sample of a record. */
public class AddDataCommand extends Command {

	public final SampleLogSink listener;

	public AddDataCommand(SampleLogSink listener) {
		super("sample", "sample <record> <data>");
		this.listener = listener;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args == null || args.length != 2 ? null : RecordParser.parseLongRecord(args[0]);
		DataCollection data = rec == null ? null : RecordParser.parseDataContainer(args[1]);
		if (data == null) {
			reportError(out, usage);
			return false;
		}
		listener.logSample(rec, data);
		reportError(out, NavDataFormat.format(data));
		return true;
	}
}
