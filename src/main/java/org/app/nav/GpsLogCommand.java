package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.GPSData;

/** Shell command: logs the GPS data of a record. */
public class GpsLogCommand extends Command {

	public final SampleLogSink listener;

	public GpsLogCommand(SampleLogSink listener) {
		super("gpslog", "gpslog <record> <gps data>");
		this.listener = listener;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord rec = args == null || args.length != 2 ? null : RecordParser.parseLongRecord(args[0]);
		GPSData data = rec == null ? null : RecordParser.parseGpsData(args[1]);
		if (data == null) {
			reportError(out, usage);
			return false;
		}
		listener.logGpsPosition(rec, data);
		reportError(out, NavDataFormat.format(data));
		return true;
	}
}
