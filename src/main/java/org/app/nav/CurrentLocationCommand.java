package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;

/** Shell command: the current location, of the navigation service or of a record. */
public class CurrentLocationCommand extends Command {

	public final NavigationEngine engine;

	public CurrentLocationCommand(NavigationEngine engine) {
		super("location", "location [<record>]");
		this.engine = engine;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		if (args == null || args.length > 1) {
			reportError(out, usage);
			return false;
		}
		if (args.length == 0) {
			reportError(out, NavDataFormat.format(engine.getLocation()));
			return true;
		}
		TypedRecord rec = RecordParser.parseRecordWithLabel(args[0], null);
		if (rec == null) {
			reportError(out, usage);
			return false;
		}
		reportError(out, NavDataFormat.format(engine.getLocationOf(rec)));
		return true;
	}
}
