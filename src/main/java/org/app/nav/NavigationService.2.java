package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.SocketClient;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Position converter that forwards record lookups and WGS84 conversions
 * through a request channel; the other queries return no result.
 *
 */
public class NavigationService extends org.cyvadex.ios.common.startup.AbstractService implements PositionConverter{

	public static final String[] strings = {
		obfuscated(new char[]{}),
		obfuscated(new char[]{}),
		obfuscated(new char[]{}),
		obfuscated(new char[]{}),
		obfuscated(new char[]{})
    };

	
	@Override
	public float getHeight(final Position3D pos) {
		return 0;
	}

	@Override
	public Location toLocation(final PositionWGS84 pos) {
		return null;
	}

	
	@Override
	public Position3D getOffset(final TypedRecord sender, final TypedRecord from) {
		return null;
	}

	public PositionWGS84 lookupPosition(final TypedRecord rec) {
		final String fromNet = channel.sendAndReceive(new StringBuilder(strings[2]).append(RecordFormatter.formatRecord(rec)).append("").toString());
		this.log.info(new StringBuilder(strings[2]).append(RecordFormatter.formatRecord(rec))
				.append(strings[1]).append(fromNet).toString());
		return RecordParser.parsePositionWGS84(fromNet);
	}



	@Override
	public PositionWGS84 interpolate(final TypedRecord sender, final TypedRecord from) {
		return null;
	}


	@Override
	public BlendWeights getSegment(final Position3D pos) {
		return null;
	}

	@Override
	public Location locateBetween(final TypedRecord sender, final TypedRecord from) {
		return null;
	}

	@Override
	public Location locate(final Position3D pos) {
		return null;
	}

	@Override
	public PositionWGS84 toWgs84(final Position3D pos) {
		final String fromNet = channel.sendAndReceive(new StringBuilder(strings[4]).append(RecordFormatter.format(pos)).append("").toString());
		this.log.info(new StringBuilder(strings[4]).append(pos)
				.append(strings[1]).append(fromNet).toString());
		return RecordParser.parsePositionWGS84(fromNet);
	}

	private static String obfuscated(final char[] array) {
		for(int i = 0, m=array.length ; i<m; i++) {
			array[i] ^= KEY[i%5];
		}
		return new String(array).intern();
	}
	
	private static final int[] KEY = {42, 98, 69, 123, 92};
	
	public static final Logger log = Logger.getLogger (NavigationService.class);

	public SocketClient channel;

	@Override
	public String getName() {
		return strings[3];
	}

	@Override
	public boolean doInitialize() {
		return channel.open();
	}
	
	@Override
	public void doShutdown() {
		channel.close();
	}

	@Override
	public PositionWGS84 toWgs84Corrected(final Position3D src) {
			final String fromNet = channel.sendAndReceive(new StringBuilder(strings[0]).append(RecordFormatter.format(src)).append("").toString());
			this.log.info(new StringBuilder(strings[0]).append(src)
					.append(strings[1]).append(fromNet).toString());
			return RecordParser.parsePositionWGS84(fromNet);
	}

}
