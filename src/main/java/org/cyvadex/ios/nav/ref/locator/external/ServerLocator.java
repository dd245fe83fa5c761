/*
 * Locates a device by sending its WLAN scans to a PositionLogger and reading the resulting WGS84
 * position back from a NavigationService, both keyed by the same handle. doInitialize finds the
 * scanner for the handle's id through RpBasedLocator and the two services through RegistryHub, and
 * reads updateInterval from the configuration. runLoop then turns each MeasurementPack into
 * WLANData, uploads it, waits 100 ms, looks the position up and passes it to updatePosition,
 * placed in the root site. startTracking rebuilds the PositionUpdater each time, and
 * requestPosition returns only the last stored position.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.app.nav.NavigationService;
import org.app.nav.FixListener;
import org.app.nav.PositionLogger;
import org.cyvadex.ios.nav.data.WLANData;
import org.cyvadex.ios.nav.dev.MeasurementPack;
import org.cyvadex.ios.nav.dev.WifiPositioner;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.pos.PositionWGS84;
import org.cyvadex.ios.nav.ref.locator.LocatorBase;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.nav.ref.locator.rpbased.RpBasedLocator;

/**
 * Forwards the WLAN measurements of the associated scanner to the position logger
 * and takes the resulting WGS84 position from the navigation service.
 */
public final class ServerLocator extends LocatorBase 
									 implements PositionProvider, PositionEstimator {

	public PositionLogger uploader;
	public NavigationService positionService;

	public WifiPositioner scanner;
	public static ServerLocator instance;
	public static final Logger logger;
	public static final String[] messages;

	// decodes the message table
	static {
		String[] decoded= new String[7];
		String text= "";
		int step= -1;
		int index= 0;
		while (true) {
			char[] chars= text.toCharArray();
			for (int pos= 0; pos< chars.length; pos++) {
				int keyIndex= pos % 5;
				// Uses the same scheme with this class's key; seven slots, 0 to 6, are filled.
				chars[pos]= (char)(chars[pos] ^ (keyIndex!= 0 ? keyIndex!= 1 ? keyIndex!= 2 ? keyIndex!= 3 ? 20 : 43 : 63 : 122 : 16));
			}
			decoded[index]= new String(chars).intern();
			if (step== 5) {
				break;
			}
			text= "";
			step++;
			index= step+ 1;
		}
		messages= decoded;
		logger= Logger.getLogger(ServerLocator.class);
	}

	public ServerLocator() {
	}
	
	/**
	 * Only this constructor sets handle, which doInitialize reads for the scanner lookup; the
	 * handle's name is the id written in decimal.
	 */
	public ServerLocator( final long id) {
		handle = HandlePool.getHandle(id);
		handle.setName(id +"");
	}

	public static PositionProvider getInstance() {
		if (instance== null) {
			instance= new ServerLocator();
		}
		return instance;
	}
	
	public static ServerLocator create(final long id) {
		return new ServerLocator(id);
	}
	
    @Override
	public void runLoop() {
		boolean dbg= GPSNavigator.debugMode;
		logger.info(messages[6]);
		init: {
			if (position== null) {
				if (currentPosition!= null) {
					position= currentPosition;
					if (dbg) {
						position= defaultPosition;
					}
				}
				else {
					position= defaultPosition;
				}
				if (dbg) {
					break init;
				}
			}
			if (this.stopped) {
				return;
			}
		}
		do {
			long start= System.currentTimeMillis();
			MeasurementPack pack= scanner.nextPack();
			if (pack!= null) {
				WLANData wlanPosition= new WLANData();
				wlanPosition.setMac(pack.MAC);
				wlanPosition.setRssi(pack.RSSI);
				wlanPosition.setTimestamp(pack.timestamp);
				// The 100 ms pause separates the upload from the lookup for the same handle; an
				// interrupted pause logs messages[5] and, outside debug mode, skips the lookup for
				// this cycle.
				uploader.logWlanPosition(handle, wlanPosition);
				try {
					Thread.sleep(100);
				}
				catch( final InterruptedException exc) {
					logger.warn(messages[5]);
					if ( ! dbg) {
						continue; 
					}
				}
				PositionWGS84 wgs= positionService.lookupPosition(handle);
				// When the service has no position, null is passed to updatePosition, and outside
				// debug mode the cycle ends there.
				if (wgs== null) {
					updatePosition(null);
					if ( ! dbg) {
						continue;
					}
				}
				Position3D newPos= wgs.toPosition3D();
				// The converted position is always placed in the root location's site, whatever
				// the WGS84 result.
				newPos.location= org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.getSite();
				updatePosition(newPos);
			}
			// Cycles that end through continue skip this wait and start the next scan at once.
			sleepRemaining(start);
		} while ( ! this.stopped);
    }
    
    @Override
    public void setFixes( final List<FixListener> fixList) {
    	applyFixes( fixList);
    }
    
    @Override
    public List<FixListener> getFixes() {
    	return getFixList();
    }

	@Override
	public Position3D requestPosition() {
		return position;
	}
	
	@Override
	public void startTracking() {
		// Stopping first leaves only the new updater, built with the current position, root site
		// and fix list, to deliver updates; an already started locator gets a forced update.
		stopTracking();
		updater= new PositionUpdater( this, handle, position, org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.getSite(), getFixList());
		if (isStarted()) {
			updater.setForceUpdate( true);
		}
		updater.startUpdates();
	}
		
    @Override
    public void stopTracking() {
		if (updater!= null) {
	    	updater.stopUpdates();
		}
	}

    public void sleepRemaining( final long startTime) {
        // Example: with updateInterval 1000 and 300 ms already spent, the thread sleeps 700 ms; at
        // 1200 ms spent, the max with 0 means no sleep. An interrupt is logged and the method
        // returns early.
        long dueTime= System.currentTimeMillis() - startTime;
        try {
        	Thread.sleep(Math.max( 0, updateInterval - dueTime));
        }
        catch( final InterruptedException exc) {
            logger.warn( exc);
        }
    }
    
	@Override
	public boolean doInitialize() {
		// Position and default are reset before the lookups, so even a failed initialization
		// leaves them replaced.
		position= new Position3D(org.cyvadex.ios.nav.model.ModelGlobals.rootLocation.getSite());
		defaultPosition= new Position3D( Site.defaultLocation());
		// The scanner, navigation service and position logger are required in that order; the
		// first one missing logs its message and stops initialization.
		scanner= RpBasedLocator.getInstance().getDevice(handle.getId());
		if (scanner== null) {
			logger.error( messages[4]);
			return false;
		}
		positionService= (NavigationService)RegistryHub.find(NavigationService.class);
		if ( positionService== null) {
			logger.error( messages[0]);
			return false;
		}
		uploader= (PositionLogger)RegistryHub.find(PositionLogger.class);
		if (uploader== null) {
			logger.error( messages[2]);
			return false;
		}
		// Unlike the lookups above, a non-numeric configured interval is not caught here and
		// throws NumberFormatException out of this method.
		updateInterval= Long.valueOf(ConfigManager.store.getOrDefault(messages[3], messages[1])).longValue();
		return super.doInitialize();
	}

	@Override
	public void release() {
	}

} // eof
