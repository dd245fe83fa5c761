package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.data.WLANData;

/** Shell command: hands WLAN data to the position sink. */
public class AcceptWlanCommand extends Command {

	public final PositionSink sink;

	public AcceptWlanCommand(PositionSink sink) {
		super("wlan", "wlan <wlan data>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		WLANData data = args == null || args.length != 1 ? null : RecordParser.parseWlanData(args[0]);
		if (data == null) {
			reportError(out, usage);
			return false;
		}
		sink.acceptWlan(data);
		reportError(out, NavDataFormat.format(data));
		return true;
	}
}
