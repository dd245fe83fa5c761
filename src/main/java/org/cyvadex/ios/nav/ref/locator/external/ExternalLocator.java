/*
 * Connects to a protocol server through ProtocolClient and turns its position messages into
 * Position3D fixes. doInitialize reads host, port, timeout, retry count, maximum fix age and axis
 * offsets from the configuration store, creates the client and PositionUpdater, and must run
 * before connect or any listener method. Incoming events reach onEvent: DefaultRecord replies
 * complete a waiting entry in pendingRequests, while BinaryRecord messages are scaled, offset,
 * cached in positionCache and, for this locator's own device name, passed to the PositionUpdater.
 * getPosition(TypedRecord) sends a request and blocks until a reply or waitTimeout, then falls
 * back to the cache.
 */
package org.cyvadex.ios.nav.ref.locator.external;

import foo.ClientEvent;
import foo.Message;
import foo.MessageListener;
import foo.ProtocolClient;

import java.io.IOException;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.api.BinaryRecord;
import org.cyvadex.ios.nav.api.DefaultRecord;
import org.cyvadex.ios.nav.api.NoopRecord;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.RefCountedStartable;

public final class ExternalLocator extends RefCountedStartable implements
		PositionEstimator, MessageListener {

	public static final String[] STRINGS;

	public static final Logger 	log = Logger.getLogger(ExternalLocator.class);

	// decodes the message strings
	static {
		String[] encoded = {
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "", "", "", ""};
		String[] decoded = new String[encoded.length];
		for(int i = 0; i < encoded.length; i++){
			char[] chars = encoded[i].toCharArray();
			for(int j = 0; j < chars.length; j++){
				int k = j % 5;
				// Each character is XORed with a key that cycles through five values by its
				// position modulo 5, so index 7 uses the value chosen for k == 2.
				chars[j] = (char) (chars[j] ^ (k == 0 ? 6 : k == 1 ? 108 : k == 2 ? 82 : k == 3 ? 104 : 78));
			}
			decoded[i] = new String(chars).intern();
		}
		STRINGS = decoded;
	}

	/**
	 * Set only by getInstance; create and both constructors leave it untouched.
	 */
	public static ExternalLocator instance;

	public ProtocolClient client;
	public String host;
	/**
	 * Parsed with Short.parseShort, so a configured port above 32767 fails doInitialize with a
	 * NumberFormatException.
	 */
	public short port;
	/**
	 * Milliseconds passed to Object.wait in sendRequest; per Java semantics a value of 0 waits
	 * until notified.
	 */
	public int waitTimeout;

	/**
	 * The value -1 turns off reconnecting in both connect and reconnect.
	 */
	public int maxRetries;
	/**
	 * Offsets are added after the raw coordinate is divided by 100 in storePosition.
	 */
	public	float offsetX;
	public	float offsetY;
	public	float offsetZ;

	public transient Thread reconnectThread;
	public transient PositionUpdater locator;
	/**
	 * Milliseconds; -1 turns off the staleness check in getPosition.
	 */
	public long maxPositionAge;


	@Override
	public Position3D getPosition2() {
		return null;
	}

	@Override
	public Position3D averageOf(Object[] eArray) {
		return getPosition2();
	}

	public static ExternalLocator create(long deviceId){
		return new ExternalLocator(deviceId);
	}

	/**
	 * Takes a fresh pooled handle and names it from configuration, defaulting to an empty name.
	 */
	public ExternalLocator(){
		deviceId = HandlePool.nextHandle();
		deviceId.setName(ConfigManager.store.getOrDefault(STRINGS[4], ""));
	}

	/**
	 * Reuses the pooled handle for the given id and names it by formatting that id.
	 */
	public ExternalLocator(long deviceId){
		this.deviceId = HandlePool.getHandle(deviceId);
		this.deviceId.setName(String.format(STRINGS[30], deviceId));
	}

	public static ExternalLocator getInstance(){
		if(instance == null){
			instance = new ExternalLocator();
		}
		return instance;
	}

	/**
	 * This locator's own device; handlePosition compares names with it to decide which fixes go to
	 * the PositionUpdater.
	 */
	public final TypedRecord deviceId;

	/**
	 * Last stored fix for each device, written by storePosition and read by getPosition when a
	 * live request yields nothing.
	 */
	public final Map<TypedRecord, Position3D> positionCache = new HashMap<TypedRecord, Position3D>();
	/**
	 * Guarded by synchronizing on the list itself. Entries match by deviceId only, so a reply
	 * completes the oldest waiting request for that device.
	 */
	public final List<PendingRequest> pendingRequests = new LinkedList<PendingRequest>();

	public static ProtocolClient getClient(ExternalLocator externalLocator){
		return externalLocator.client;
	}

	public static int getMaxRetries(ExternalLocator externalLocator){
		return externalLocator.maxRetries;
	}

	public static boolean attemptConnect(ExternalLocator externalLocator){
		return externalLocator.connect();
	}

	public static Logger getLogger(){
		return log;
	}


	/**
	 * Connects, registers under the class name with a 5000 ms timeout, then pings 3 times with a
	 * 5000 ms timeout. Any failure is logged and copied into status.
	 */
	private boolean connect(){
		final boolean dbg=GPSNavigator.debugMode;try{
			client.connect(host, port);
			// Clearing the thread after a good connect lets a later disconnect start a new retry
			// thread in reconnect.
			reconnectThread = null;

			int id = client.registerWithKey(getClass().getSimpleName(), 5 * 1000L);

			if(id == -1){
				throw new IOException(STRINGS[2]);
			}

			if(!client.pingWithTimeout(3, 5 * 1000L)){
				throw new IOException(STRINGS[0]+String.format(STRINGS[1],3)+
						STRINGS[3]);
			}

			return true;

		} catch (UnresolvedAddressException ex) {
			log.error(ex.getMessage(), ex);
			status = ex.getMessage();
		} catch(IOException ex){
			log.error(ex.getMessage(), ex);
			status = ex.getMessage();
		}
		// With retries on, the result is true unless debugMode is set, while reconnect starts the
		// retry thread.
		if(maxRetries != -1){
			reconnect();

			return dbg?false:true;
		} else{
			return false;
		}
	}

	private void disconnect(){
		try {
			client.disconnect();
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	/**
	 * Drops any live connection first, then starts at most one GpsPollerThread; the null check on
	 * reconnectThread prevents a second, and connect clears it on success.
	 */
	private void reconnect() {

		if(client.isConnected()){
			try{
				client.disconnect();
			} catch(IOException ex){
				log.error(ex.getMessage(), ex);
			}
		}

		if(maxRetries == -1){
			return;
		}

		if(reconnectThread == null){

			log.info(STRINGS[29]+host+""+port);
			reconnectThread = new GpsPollerThread(this);
			reconnectThread.start();

		}
	}

	/**
	 * The listener is added before any connect so no event is missed. Each parse failure sets
	 * status to a message holding the rejected text and returns false, so fields after it keep
	 * earlier values.
	 */
	@Override
	public boolean doInitialize() {
		client = new ProtocolClient();
		client.addListener(this);

		Message.getFactory().register(BinaryRecord.class);
		Message.getFactory().register(DefaultRecord.class);
		Message.getFactory().setStrict(false);


		host = ConfigManager.store.getOrDefault(STRINGS[23],STRINGS[16]);
		String portS = ConfigManager.store.getOrDefault(STRINGS[19],STRINGS[26]);
		String timeoutS = ConfigManager.store.getOrDefault(STRINGS[18],STRINGS[9]);
		String retriesS = ConfigManager.store.getOrDefault(STRINGS[15],STRINGS[26]);
		try{
			port = Short.parseShort(portS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[17]+portS+STRINGS[22];
			return false;
		}
		try{
			waitTimeout = Integer.parseInt(timeoutS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[10]+timeoutS+STRINGS[13];
			return false;
		}
		try{
			maxRetries = Integer.parseInt(retriesS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[14]+retriesS+STRINGS[13];
			return false;
		}

		String positionAgeS = ConfigManager.store.getOrDefault(STRINGS[21], STRINGS[25]);

		String offsetXS = ConfigManager.store.getOrDefault(STRINGS[5], "");
		String offsetYS = ConfigManager.store.getOrDefault(STRINGS[6], "");
		String offsetZS = ConfigManager.store.getOrDefault(STRINGS[8], "");

		try{
			maxPositionAge = Integer.parseInt(positionAgeS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[12]+positionAgeS+STRINGS[13];
			return false;
		}

		try{
			offsetX = Float.parseFloat(offsetXS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[24]+offsetXS+STRINGS[20];
			return false;
		}
		try{
			offsetY = Float.parseFloat(offsetYS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[11]+offsetYS+STRINGS[20];
			return false;
		}
		try{
			offsetZ = Float.parseFloat(offsetZS);
		} catch(NumberFormatException ex){
			log.error(ex.getMessage(), ex);
			status = STRINGS[7]+offsetZS+STRINGS[20];
			return false;
		}


		// The locator is built once and reused if initialization runs again; startUpdates runs
		// either way.
		if(locator == null) {
			locator = new PositionUpdater(this, deviceId, null, ModelGlobals.rootLocation.getReferenceFrame(), new ArrayList<FixListener>());
		}
		locator.startUpdates();

		return true;
	}

	@Override
	public void doShutdown() {
		if(locator != null){
			locator.stopUpdates();
		}
		super.doShutdown();
	}

	@Override
	public void stop2() {
	}

	/**
	 * The pending entry is queued before sending so an early reply can find it. A request whose
	 * epoch is -1 is never sent and yields null.
	 */
	private Message sendRequest(TypedRecord deviceId, Message request) throws IOException{

		PendingRequest pending= new PendingRequest(deviceId);

		synchronized(pendingRequests){
			pendingRequests.add(pending);
		}

		try{
			// Sending and waiting under the pending monitor means handleResponse, which needs that
			// monitor to set the reply, cannot notify before the wait begins.
			synchronized(pending){
				if(request.getEpoch() != -1){
					client.sendRecord(request);
					pending.wait(waitTimeout);
				}
			}
		} catch(InterruptedException ex){
			log.error(ex.getMessage(), ex);
		}

		// On timeout or interrupt no reply arrived, so the entry is removed to keep a late reply
		// from matching it.
		if(pending.getResponse() == null){
			synchronized(pendingRequests){
				pendingRequests.remove(pending);
			}

		}

		return pending.getResponse();
	}


	/**
	 * Returns null if the server knows no name for the id or the lookup throws; otherwise the
	 * pooled handle for that id, renamed to the server's name.
	 */
	private TypedRecord lookupDeviceId(int id){
		TypedRecord deviceId = null;
		try {
			String name = client.getNameById(id);
			if(name != null){
				deviceId = HandlePool.getHandle(id);
				deviceId.setName(name);
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		return deviceId;
	}

	/**
	 * Each coordinate is divided by 100 and then offset: a raw x of 250 with offsetX 1.5 gives
	 * 4.0. The result replaces any cached fix for the device.
	 */
	private Position3D storePosition(TypedRecord deviceId, BinaryRecord msg){

		Position3D position = new Position3D(msg.getText(), msg.getVersionMinor(), msg.getRevision(), ModelGlobals.rootLocation.getReferenceFrame());

		position.x = position.x /100 + offsetX;
		position.y = position.y /100 + offsetY;
		position.z = position.z /100 + offsetZ;

		log.info(STRINGS[28]+deviceId.getName()+" "+position);
		positionCache.put(deviceId, position);

		return position;
	}

	/**
	 * Fixes from unknown sources are dropped; every other fix is cached. With a locator present,
	 * fixes for other device names stop after caching, and outside debugMode the own fix goes only
	 * to the locator.
	 */
	private void handlePosition(BinaryRecord msg){
		TypedRecord deviceId = lookupDeviceId(msg.getSourceId());
		if(deviceId == null){
			return;
		}
		Position3D newPosition = storePosition(deviceId, msg);

		if(locator != null){
			if(!deviceId.getName().equals(this.deviceId.getName())){
				return;
			}
			log.debug(ExternalLocator.class.getSimpleName()+STRINGS[27]+newPosition);
			System.out.println(ExternalLocator.class.getSimpleName()+STRINGS[27]+newPosition);
			locator.setPosition(newPosition);
			if(!GPSNavigator.debugMode) {
				return;
			}
		}

		notifyListeners(deviceId, newPosition);
	}

	/**
	 * Calls updatePosition on each listener from the locator's list, in list order.
	 */
	private void notifyListeners(TypedRecord deviceId,
			Position3D newPosition) {
		FixListener listener;
		Iterator<FixListener> it;
			final boolean dbg=GPSNavigator.debugMode;
		List<FixListener> listeners = locator.getListeners();
		if(!listeners.isEmpty()){
			it = listeners.iterator();
			if(!dbg && !it.hasNext()){
				return;
			}
			do{
				listener	=it.next();
				listener.updatePosition(deviceId, newPosition);
			} while(it.hasNext());
		}
	}

	/**
	 * Lock order is pendingRequests then the pending entry; sendRequest never holds both at once.
	 * notifyAll wakes the sendRequest thread waiting on that entry.
	 */
	private void handleResponse(DefaultRecord msg){
		TypedRecord ret = lookupDeviceId(msg.getSourceId());
		if(ret == null){
			return;
		}

		int index;

		synchronized(pendingRequests){
			index = pendingRequests.indexOf(new PendingRequest(ret));

			if(index >= 0){
				PendingRequest pending = pendingRequests.remove(index);
				synchronized(pending){
					pending.setResponse(msg);
					pending.notifyAll();
				}
			}
		}
	}

	@Override
    public void onEvent(ClientEvent ev) {
        Message msg;

		// Type 4 carries a message; outside debugMode a DefaultRecord is handled as a reply and
		// nothing more.
		final boolean dbg=GPSNavigator.debugMode;if(ev.getType()==4){
            msg=ev.getMessage();
            if(msg instanceof DefaultRecord){
            	handleResponse((DefaultRecord)msg);
            	if(!dbg)return;
            }
            if(msg instanceof BinaryRecord){
            	handlePosition((BinaryRecord)msg);
            }
        }

        // Types 2 and 3 log a warning and start the retry path.
        if(ev.getType() == 2 || ev.getType() == 3){
    	  log.warn(STRINGS[31]+host+""+port+STRINGS[32]);
            reconnect();
        }
    }

    @Override
    public void setFixes(List<FixListener> listeners) {
        locator.reconfigure(deviceId, null, ModelGlobals.rootLocation.getReferenceFrame(), listeners);
    }

    @Override
    public boolean accepts(FixListener listener) {
        return locator.addListener(listener);
    }

    @Override
    public TypedRecord getKey() {
        return deviceId;
    }

    @Override
    public List<FixListener> getFixes() {
        return locator.getListeners();
    }

    @Override
    public Position3D getPosition() {
        return getPosition(deviceId);
    }

    @Override
    public void register(FixListener listener) {
        locator.removeListener(listener);
    }

    /**
     * Stops the old locator, then builds a new one that keeps its listeners, forces an update and
     * starts it.
     */
    @Override
    public void reset() {
        tryStart();
        locator = new PositionUpdater(this, deviceId, null, ModelGlobals.rootLocation.getReferenceFrame(),
                                      locator.getListeners());
        locator.setForceUpdate(true);
        locator.startUpdates();
    }

	/**
	 * An id of 0 or less, a non-DefaultRecord reply or an IOException all give null, which falls
	 * back to the cached fix.
	 */
	public Position3D getPosition(TypedRecord deviceId) {
	    Message reqMsg, response;
	    Position3D ret;
		int id;

		try {
			id = client.lookupId(deviceId.getName(), true);
			if(id > 0){
				reqMsg = new NoopRecord();
				reqMsg.setEpoch(id);
				response = sendRequest(deviceId, reqMsg);
				if(response instanceof DefaultRecord){
					ret = storePosition(deviceId, (DefaultRecord)response);
				} else{
					ret = null;
				}
			} else{
				ret = null;
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
			ret = null;
		}

		if(ret == null){

			ret = positionCache.get(deviceId);
			if(ret != null){
				//check age
				long age = (System.currentTimeMillis() - ret.timestamp);
				// With maxPositionAge 5000, a cached fix 8000 ms old gets d set to false but is
				// still returned; the cached object itself is changed.
				if(maxPositionAge != -1 && age > maxPositionAge){
					ret.d = false;
				}
			}
		}

		return ret;
	}

	@Override
	public Position3D updateWith(Position3D fix) {
		return fix;
	}

	@Override
	public void tryStart() {
		if(locator!=null){
		    locator.stopUpdates();
		}
	}

	@Override
	public boolean doStart() {
		if(locator!=null){
		    locator.setForceUpdate(true);
		}
		connect();
		return true;
	}

	@Override
	public void doStop() {
		disconnect();
	}

}
