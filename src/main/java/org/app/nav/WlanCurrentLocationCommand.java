package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.Position3D;

/** Shell command: the location of a local position, as the converter locates it. */
public class WlanCurrentLocationCommand extends Command {

	public final PositionConverter converter;

	public WlanCurrentLocationCommand(PositionConverter converter) {
		super("wlanlocation", "wlanlocation <position>");
		this.converter = converter;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		Position3D pos = args == null || args.length != 1 ? null : RecordParser.parsePosition3D(args[0]);
		if (pos == null) {
			reportError(out, usage);
			return false;
		}
		reportError(out, NavDataFormat.format(converter.locate(pos)));
		return true;
	}
}
