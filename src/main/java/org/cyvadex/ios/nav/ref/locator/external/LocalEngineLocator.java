/*
 * Supplies positions for one engine by looking its id up in a PositionTable found through
 * RegistryHub, rather than measuring anything itself. doInitialize must run first: it resolves the
 * engine id through initEngine, stores it in a pooled handle and finds the table. Both runLoop and
 * requestPosition then read that id back through engineHandle.loadLong(). Positions taken from the
 * table get attributeKey set to 1.0 before they reach the updater or a caller. When the table has
 * no entry, requestPosition falls back to defaultPosition and runLoop keeps the last position.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.Kind3;
import org.cyvadex.ios.common.RegistryHub;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.util.ThreadUtil;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.model.location.Site;
import org.cyvadex.ios.nav.pos.AttributeStore;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionProvider;
import org.cyvadex.ios.nav.ref.locator.LocatorBase;

/**
 * Reads the position of a configured engine from the local position table.
 */
public final class LocalEngineLocator extends LocatorBase implements PositionProvider {

	/**
	 * Shared instance, created lazily by getInstance or claimed by the first locator whose
	 * doInitialize runs.
	 */
	public static LocalEngineLocator instance;
	public static final String[] messages;
	public static final Logger logger;
	public org.cyvadex.ios.nav.tool.PositionTable localTool;
	/**
	 * runLoop keeps cycling while this is false, and doStart resets it to false; outside debug
	 * mode a true value makes runLoop return before its first cycle.
	 */
	public boolean running;
	public final long siteId; // engine id, -1 takes it from the configuration

	// decodes the message table
	static {
		// Each character is XOR-ed with a key chosen by its position modulo 5, and the loop runs
		// until step reaches 5, which fills all seven slots, index 0 through 6.
		String[] decoded= new String[7];
		String text= "";
		int step= -1;
		int index= 0;
		while (true) {
			char[] chars= text.toCharArray();
			for (int pos= 0; pos< chars.length; pos++) {
				int keyIndex= pos % 5;
				chars[pos]= (char)(chars[pos] ^ (keyIndex!= 0 ? keyIndex!= 1 ? keyIndex!= 2 ? keyIndex!= 3 ? 121 : 46 : 127 : 98 : 11));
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
		logger= Logger.getLogger(LocalEngineLocator.class);
	}
	
	public LocalEngineLocator() {
		position= new Position3D( Site.defaultLocation());
		siteId= -1L;
	}

	public LocalEngineLocator( final long id) {
		position= new Position3D( Site.defaultLocation());
		siteId= id;
	}

	public static PositionProvider getInstance() {
		if (instance== null) {
			instance= new LocalEngineLocator();
		}
		return instance;
	}
	public static PositionProvider create(final long id) {
		return new LocalEngineLocator(id);
	}
	/**
	 *	Retrieve id from configuration (id==-1 means no engine configured!) or user passed id... 
	 */
	private boolean initEngine() {
		// An explicit id from the constructor wins; only the -1 marker sends the lookup to the
		// configuration, and a configured -1 also counts as no engine.
		long id= siteId;
		if (id== -1L) {
			try {
				id= Long.valueOf( ConfigManager.store.getOrDefault(messages[0], messages[1]));
			}
			catch( final NumberFormatException exc) {
				logger.error( messages[4]);
				return false;
			}
			if (id== -1L) {
				return false;
			}
		}
		// The pool key is the hash code of messages[2] followed by the decimal id, so the same id
		// yields the same key; the id itself is stored in the handle as a long for the later table
		// lookups.
		engineHandle= HandlePool.getHandleOfKind(  (messages[2]+ id).hashCode(), Kind3.variantB);
		engineHandle.setName( messages[3]);
		engineHandle.setCode( messages[3]);
		engineHandle.storeLong( id);
		engineHandle.storeString( messages[3]);
		return true;
	}
	
    @Override
	public void runLoop() {
    	boolean dbg= GPSNavigator.debugMode;
		// Fills a null position from currentPosition, or from defaultPosition when that is absent
		// or debug mode is on; in debug mode the break also skips the running check.
		init: {
			if (this.position== null) {
				if (this.currentPosition!= null) {
					this.position= currentPosition;
					if (dbg) {
						this.position= defaultPosition;
					}
				}
				else {
					this.position= this.defaultPosition;
				}
				if (dbg) {
					break init;
				}
			}
			if (this.running) {
				return;
			}
		}
		do {
			Position3D localPos= this.localTool.getPosition( engineHandle.loadLong());
			// Outside debug mode a found entry breaks out to be tagged and pushed, while a missing
			// entry sleeps one interval and retries without touching the updater. In debug mode
			// both cases sleep and then fall through, so the current position is pushed even when
			// the table had no entry.
			found: {
				if (localPos!= null) {
					this.position= localPos;
					if ( ! dbg) {
						break found;
					}
				}
				ThreadUtil.sleep( updateInterval);
				if ( ! dbg) {
					continue;
				}
			}
			// The attribute store is created only if the position has none, then attributeKey is
			// set to 1.0 on the position that goes to the updater.
			if (this.position!= null) {
				if (this.position.attributes== null) {
					this.position.attributes= new AttributeStore( this.position);
				}
				this.position.attributes.setValue( attributeKey, Float.valueOf(1.0F));
			}
			this.updater.setPosition( this.position);
			ThreadUtil.sleep( updateInterval);
		} while ( ! this.running);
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
		// Outside debug mode a missing entry returns defaultPosition untagged; in debug mode the
		// default position itself gets the attribute store and the 1.0 tag.
		this.position= this.localTool.getPosition(engineHandle.loadLong());
		if (this.position== null) {
			this.position= this.defaultPosition;
			if ( ! GPSNavigator.debugMode) {
				return this.position;
			}
		}
		if (this.position.attributes== null) {
			this.position.attributes= new AttributeStore( this.position);
		}
		this.position.attributes.setValue( attributeKey, Float.valueOf(1.0F));
		return this.position;
	}
	
	@Override
	public void startTracking() {
		startLoop();
	}

	@Override
	public boolean doInitialize() {
		if (instance== null) {
			instance= this;
		}
		// Each failure logs its own message and returns false before super.doInitialize, so the
		// base class is never initialized without an engine handle and a table.
		if (! initEngine()) {
			logger.error(messages[6]);
			return false;
		}
		localTool= (org.cyvadex.ios.nav.tool.PositionTable)RegistryHub.find(org.cyvadex.ios.nav.tool.PositionTable.class);
		if ( this.localTool== null) {
			logger.error(messages[5]);
			return false;
		}
		return super.doInitialize();
	}

	@Override
	public void release() {
		if ( this.source!= null) {
			this.source.reset();
		}
	}

	@Override
	public boolean doStart() {
		// Clearing the flag lets a following runLoop enter its cycle, and an existing updater is
		// told to force its next update.
		running= false;
		if ( this.updater!= null) {
			this.updater.setForceUpdate( true);
		}
		return super.doStart();
	}

	@Override
	public void stopTracking() {
		stopLoop();
	}
	
} // eof
