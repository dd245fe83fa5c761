package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.data.HexData;

/** Shell command: logs hexadecimal data sent by a record, or from one record to another. */
public class HexDataCommand extends Command {

	public final TransferLogSink sink;

	public HexDataCommand(TransferLogSink sink) {
		super("hex", "hex <record> [<record>] <hex data>");
		this.sink = sink;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		TypedRecord from = args == null || args.length < 2 || args.length > 3 ? null : RecordParser.parseLongRecord(args[0]);
		TypedRecord to = from == null || args.length == 2 ? null : RecordParser.parseRecord(args[1], from.getId());
		HexData data = from == null ? null : RecordParser.parseHexData(args[args.length - 1]);
		if (data == null || (args.length == 3 && to == null)) {
			reportError(out, usage);
			return false;
		}
		if (to == null)
			sink.logHex(from, data);
		else
			sink.logTransfer(from, to, data);
		reportError(out, data.getValue());
		return true;
	}
}
