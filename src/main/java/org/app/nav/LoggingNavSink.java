/*
 * Receives navigation sink calls and splits them by payload. Text, Base64 and hex payloads are
 * written as log4j info lines behind fixed prefixes from the string table. Positions are forwarded
 * to a navigator chosen for the pair of this module's station and the sender. WGS84 positions are
 * converted to Position3D with z forced to 1.5 first. The station is set only by doInitialize, so
 * position calls made earlier pass a null station.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.dev.DeviceRegistry;
import org.cyvadex.ios.nav.data.Base64Data;
import org.cyvadex.ios.nav.data.HexData;
import org.cyvadex.ios.nav.dev.wlan.WiFiDevice;
import org.cyvadex.ios.nav.pos.NavigatorFactory;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.locator.LocatorBase;

public class LoggingNavSink extends ModuleLoader
	implements NavLogSink{
	
	public static final String[] strings = {
        obfuscate (new char[]{}),
        obfuscate (new char[]{}),
        obfuscate (new char[]{}),
        obfuscate (new char[]{}),
        obfuscate (new char[]{}),
        obfuscate (new char[]{}),
        obfuscate (new char[]{})
	};
	public static final Logger log = Logger.getLogger(LoggingNavSink.class);
	/**
	 * The station is read from a WiFiDevice's handle in doInitialize and used as the first half of
	 * every navigator pair.
	 */
	public TypedRecord station;
	
	public LoggingNavSink() {
		super(strings[5], strings[4]);
	}


	private static String obfuscate(final char[] in) {
		int bOff = 5;
		for(int i=0, m = in.length; i<m; i++) {
			final int imod = i % bOff;
			// The compound XOR keeps the char type; bOff equals the KEY length, so index 9 uses
			// KEY[4], which is 10.
			in[i] ^= (char) KEY[imod];
		}
		return new String(in).intern();
	}

	private static final int[] KEY = {39, 15, 89, 100, 10};

	@Override
	public void logText(final String msg) {
		if(msg == null) {
			return;
		}
		
		log.info(new StringBuilder(strings[2]).append(msg).toString());
	}
	

	@Override
	public void logText(final TypedRecord sender, final String msg) {
		// The sender must be non-null even though only the message is written.
		if(sender == null || msg == null) {
			return;
		}
		
		log.info(new StringBuilder(strings[2]).append(msg).toString());
	}

	@Override
	public void logBase64(final TypedRecord sender, final Base64Data data) {
		if (sender == null || data == null) {
			return;
		}
		
		// Each line is the Base64 prefix, the label, the separator in entry 1, then the value.
		log.info(new StringBuilder(strings[3]).append(data.getLabel()).append(strings[1]).append(data.getValue()).toString());
	}

	@Override
	public void logHex(final TypedRecord sender, final HexData data) {
		if (sender == null || data == null) {
			return;
		}
		
		log.info(new StringBuilder(strings[0]).append(data.getLabel()).append(strings[1]).append(data.getValue()).toString());
	}

	@Override
	public void logPosition(final TypedRecord sender, final Position3D pos) {
		if (sender == null || pos == null) {
			return;
		}
		
		// The navigator's initialize and start are each called only if not yet done, so repeated
		// positions don't restart it.
		final PositionProvider nav = NavigatorFactory.navigatorForPair(station, sender);
		if(!nav.isInitialized()) {
			nav.initialize();
		}
		if(!nav.isStarted()) {
			nav.start();
		}
		// Only a LocatorBase navigator receives the position; other providers are started but not
		// updated.
		if (nav instanceof LocatorBase) {
			((LocatorBase)nav).updatePosition(pos);
		}
	}

	@Override
	public void logPositionWgs(final TypedRecord sender, final PositionWGS84 pos) {
		if (sender == null || pos == null) {
			return;
		}
		
		final Position3D pos2 = pos.toPosition3D();
		// The converted position's height is overwritten with 1.5 regardless of what toPosition3D
		// produced.
		pos2.z = 1.5f;
		logPosition(sender, pos2);
	}

	@Override
	public void logBase64(final Base64Data data) {
		if (data == null) {
			return;
		}

		log.info(new StringBuilder(strings[3]).append(data.getLabel()).append(strings[1]).append(data.getValue()).toString());
	}

	@Override
	public void logHex(final HexData data) {
		if (data == null) {
			return;
		}
		
		log.info(new StringBuilder(strings[0]).append(data.getLabel()).append(strings[1]).append(data.getValue()).toString());
	}

	@Override
	public void logPosition(final Position3D pos) {
		if (pos == null) {
			return;
		}
		
		// When there is no sender, the default navigator's key stands in as sender, so the pair is
		// station and that key.
		logPosition(NavigatorFactory.defaultNavigator().getKey(), pos);
	}

	@Override
	public void logPositionWgs(final PositionWGS84 pos) {
		if (pos == null) {
			return;
		}
		
		final Position3D pos2 = pos.toPosition3D();
		pos2.z = 1.5f;
		logPosition(pos2);
	}

	
	@Override
	public boolean doInitialize() {
		// The device is looked up by key entry 6 and index 0 and cast to WiFiDevice. The station
		// is then taken from its handle before the base initialization runs, whose result is
		// returned.
		final WiFiDevice dev1 = (WiFiDevice) DeviceRegistry.findByKey(strings[6], 0);
		station = HandlePool.getHandleOfKind(dev1.getHandle(),
				Kind3.STATION);
		return super.doInitialize();
	}
}
