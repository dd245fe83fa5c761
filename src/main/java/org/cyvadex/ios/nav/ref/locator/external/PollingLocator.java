/*
 * Wraps another PositionProvider, chosen by NavigatorFactory from a configured value and the
 * current engine id, and relays its positions. doInitialize picks and checks that source and takes
 * over its key as engineHandle. doStart starts the source if needed. runLoop then polls it once
 * per updateInterval until halted is set, pushing each non-null result to the updater.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.NavigatorFactory;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.ref.locator.LocatorBase;

/**
 * Polls external positioning engine for device position estimate.
 */
public final class PollingLocator extends LocatorBase implements PositionProvider {

	public PositionProvider positionSource;
	public static PollingLocator instance;
	public static final String[] messages;
	public static final Logger logger;
	/**
	 * Stops runLoop after its current cycle when true; doStart clears it.
	 */
	public boolean halted;

	// decodes the message table
	static {
		String[] decoded= new String[4];
		String text= "";
		int step= -1;
		int index= 0;
		while (true) {
			char[] chars= text.toCharArray();
			for (int pos= 0; pos< chars.length; pos++) {
				int keyIndex= pos % 5;
				// Uses the same scheme as the other locators with its own key; stopping when step
				// reaches 2 fills the four slots 0 to 3.
				chars[pos]= (char)(chars[pos] ^ (keyIndex!= 0 ? keyIndex!= 1 ? keyIndex!= 2 ? keyIndex!= 3 ? 75 : 19 : 102 : 69 : 50));
			}
			decoded[index]= new String(chars).intern();
			if (step== 2) {
				break;
			}
			text= "";
			step++;
			index= step+ 1;
		}
		messages= decoded;
		logger= Logger.getLogger(PollingLocator.class);
	}
	
	public PollingLocator() {
		position= new Position3D( Site.defaultLocation());
	}
	public PollingLocator( final long id) {
		position= new Position3D( Site.defaultLocation());
	}

	public static PositionProvider getInstance() {
		if (instance== null) {
			instance= new PollingLocator();
		}
		return instance;
	}
	
	public static PositionProvider create(final long id) {
		return new PollingLocator(id);
	}
	
    @Override
	public void runLoop() {
    	boolean dbg= GPSNavigator.debugMode;
		while ( ! halted) {
			// The elapsed time of this cycle is passed to sleepRemainder together with
			// updateInterval.
			long start= System.currentTimeMillis();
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
			}
			Position3D localPos= positionSource.getPosition();
			// A null answer from the source is skipped, so the last position stays in place and
			// nothing is pushed.
			if (localPos!= null) {
				position= localPos;
				updater.setPosition( position);
			}
			ThreadUtil.sleepRemainder( System.currentTimeMillis()- start, updateInterval);
		}
    }
    
    @Override
    public void setFixes( List<FixListener> fixList) {
    	applyFixes( fixList);
    }
 
    @Override
    public List<FixListener> getFixes() {
    	return getFixList();
    }
    
	@Override
	public Position3D requestPosition() {
		// Asks the source directly instead of returning the loop's last value, falling back to
		// defaultPosition, which is returned without any attribute tag.
		position= this.positionSource.getPosition();
		if (position== null) {
			position= defaultPosition;
		}
		return position;
	}
	
	@Override
	public void startTracking() {
		startLoop();
	}

	@Override
	public boolean doInitialize() {
		// The current engineHandle id selects the source, and the handle is replaced with the
		// source's key only after both checks pass.
		positionSource= NavigatorFactory.navigatorFor( ConfigManager.store.getOrDefault( messages[3], messages[0]), engineHandle.loadLong());
		Component modInst= positionSource;
		if (modInst== null) {
			logger.error(messages[1]);
			return false;
		}
		// Initialization fails only when the source is neither enabled nor reports isOk; either
		// one is enough to continue.
		if ( ! (modInst.isEnabled()|| positionSource.isOk())) {
			logger.error(messages[2]);
			return false;
		}
		engineHandle= positionSource.getKey();
		return super.doInitialize();
	}
	
	@Override
	public void release() {
		if ( source!= null) {
			source.reset();
		}
	}
	
	@Override
	public boolean doStart() {
		if ( ! positionSource.isStarted()) {
			positionSource.start();
		}
		halted= false;
		if (updater!= null) {
			updater.setForceUpdate( true);
		}
		return super.doStart();
	}

	@Override
	public void stopTracking() {
		stopLoop();
	}

} // eof
