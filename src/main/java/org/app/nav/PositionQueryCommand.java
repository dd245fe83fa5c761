package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;

/** Shell command: the location between two records. */
public class PositionQueryCommand extends Command {

	public final PositionConverter converter;

	public PositionQueryCommand(PositionConverter converter) {
		super("between", "between <record> <record>");
		this.converter = converter;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord from = args == null || args.length != 2 ? null : RecordParser.parseCheckedLongRecord(args[0]);
		TypedRecord to = from == null ? null : RecordParser.parseRecordWithLabel(args[1], from.getId());
		if (to == null) {
			reportError(out, usage);
			return false;
		}
		reportError(out, NavDataFormat.format(converter.locateBetween(from, to)));
		return true;
	}
}
