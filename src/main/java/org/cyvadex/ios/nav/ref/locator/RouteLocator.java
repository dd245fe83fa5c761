/*
 * Worker that, once connected, looks up one sensor from its primary source. While that sensor is
 * inactive and the primary is not ready, it hands the sensor to the secondary. A configuration
 * switch can also stop the Wi-Fi positioner and GPS reader found in the registry.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.tool.GpsSerialReader;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.common.Keys;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;

public class RouteLocator extends TimedWorker
{
	public static final String[] strings;
	public PositionEstimator target;

	static {
		String[] obfTable_ = new String[2];
		String encoded_ = "";
		String decoded_;
		int index_ = 0, keyIndex_ = -1;
		while (true) {
			char[] in_ = encoded_.toCharArray();
			int i, max;
			for (i = 0, max = in_.length; max > i; i++) {
				char ch = in_[i];
				int key;
				switch(i % 5) {
					case 0: key = 0x33; break;
					case 1: key = 0x0d; break;
					case 2: key = 0x76; break;
					case 3: key = 0x2e; break;
					default: key = 0x16;
				}
				in_[i] = (char)(ch ^ key);
			}// for block close.
			decoded_ = new String(in_).intern();
			if (keyIndex_ == 0) { obfTable_[index_] = decoded_; strings = obfTable_; break; }
			else { obfTable_[index_] = decoded_; encoded_ = ""; keyIndex_ = 0; index_ = 1; }
		}// while block close.
	}// init block close.

	@Override
	public void setConnections(PositionSource parent, LocationHost parentHost)
	{
		super.setConnections(parent,parentHost);

		// The sensor key comes from the class's string table, which is built at class load. If no
		// sensor is found, target stays null and isReady does nothing.
		target = primary.getSensor(strings[1]);
		if(target!=null && !target.isEnabled())
		{
			target.isOk();
		}

	}

	@Override
	public boolean isReady()
	{

		// isReady returns true in every case; this branch only has side effects.
		if (target != null && !target.isActive() && !primary.isReady() )
		{
			secondary.add(target);

			// optionally stop the wifi positioner and the gps reader when the configured switch is set.

			String gpson = ConfigManager.store.getValue(strings[0], Keys.FALSE_TEXT);
			// parseBoolean accepts only "true", ignoring case, so any other stored value skips the
			// shutdown.
			if (Boolean.parseBoolean( gpson))
			{
				WifiPositioner wp = (WifiPositioner) RegistryHub.find (WifiPositioner.class );
				GpsSerialReader gpssr = (GpsSerialReader) RegistryHub.find (GpsSerialReader.class );

				// Both services must be registered; if either lookup returns null, neither one is
				// stopped.
				if (wp!=null && gpssr!=null)
				{
					wp.stop();
					gpssr.tryShutdown();
				}
			}

		}

		// always passes.
		return true;
	}

}
