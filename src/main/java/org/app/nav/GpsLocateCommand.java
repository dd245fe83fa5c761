package org.app.nav;

import java.io.PrintWriter;

import org.cyvadex.ios.common.Command;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/** Shell command: the local position (Position3D) of a WGS84 position. */
public class GpsLocateCommand extends Command {

	public final NavigationEngine engine;

	public GpsLocateCommand(NavigationEngine engine) {
		super("gpslocate", "gpslocate <wgs84 position>");
		this.engine = engine;
	}

	@Override
	public boolean execute(String[] args, PrintWriter out, Object target) {
		PositionWGS84 wgs = args == null || args.length != 1 ? null : RecordParser.parsePositionWGS84(args[0]);
		if (wgs == null) {
			reportError(out, usage);
			return false;
		}
		reportError(out, NavDataFormat.format(engine.toPosition3D(wgs)));
		return true;
	}
}
