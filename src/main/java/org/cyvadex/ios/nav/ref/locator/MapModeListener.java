/*
 * Applies a configured LocatorMode to sample collections on each ping. The constructor subscribes
 * a ModeOptionListener under keys[2], which stores new modes through setMode; onPosition pushes
 * the current mode into the collection and logs the current position with it.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.nav.pos.Position3D;

/**
 * Listener applying the configured locator mode
 */
public class MapModeListener implements LocatorListener {
	
	public final static String[] keys;
	public static final Logger log;
	/**
	 * In effect until the configuration supplies another mode; its name is also passed when
	 * subscribing.
	 */
	public LocatorMode mode = LocatorMode.MAP;
	
	static {
		// Fills three keys in order 0, 1, 2: each pass XORs the chars of q with a repeating
		// five-entry mask, interns the result, and i/j pick the next slot.
		String[] values = new String[3];
		int i = -1;
		int j = 0;
		String q = "";
		while(true) {
			char[] chars = q.toCharArray();
			for (int len = chars.length, d = 0; len > d; ++d) {
				char mask;
				switch (d % 5) {
				case 0:
					mask = 12;
					break;
				case 1:
					mask = 106;
					break;
				case 2:
					mask = 126;
					break;
				case 3:
					mask = 37;
					break;
				default:
					mask = 63;
					break;
				}
				chars[d] ^= mask;
			}
			
			q = new String(chars).intern();
			if(i !=0) {
				if(i!=1) {
					values[j] = q;
					i = 0;
					q = "";
					j = 1;
				} else {
					values[j] = q;
					break;
				}				
			} else {
				values[j] = q;
				j = 2;
				i = 1;
				q = "";
			}
		}
		keys = values;
		log = Logger.getLogger(MapModeListener.class);
	}
	
	

	
	public MapModeListener() {
		ModeOptionListener listener = new ModeOptionListener(this);
		ConfigManager.store.subscribe(keys[2], mode.toString(), listener);
	}
	
	public static void setMode(MapModeListener complex, LocatorMode graphTracker) {
		complex.mode = graphTracker;
	}
	

	@Override
	public final void onPosition(final SampleCollection<? extends Position3D> cloud, final LocatorEvent e) {
		// Non-ping events and null are ignored, since instanceof is false for null. For a ping,
		// cloud must not be null, because setMode is called on it without a check.
		if (e instanceof PingRequest) 
		{
			PingRequest b = (PingRequest) e;
			cloud.setMode(mode);
			Position3D p = cloud.current();
			if(p != null) {
				log.debug(new StringBuilder().append(keys[0]).append(p.toString()).append(keys[1]).append(mode.toString()).append("")
						.toString());
			}
		}
	}
	
	
}
