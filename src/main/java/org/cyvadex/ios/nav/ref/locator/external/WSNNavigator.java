/*
 * Supplies positions by talking to a network service through a ProtocolClient whose events arrive
 * in onEvent, which sends position records to handlePositionEvent and replies to the sendRequest
 * calls waiting on them. Incoming coordinates are divided by 100, shifted by configured offsets
 * and cached per handle in positions. fetchPosition queries the service and falls back to that
 * cache, marking old entries invalid. A PositionUpdater session holds the listener list and
 * receives the local handle's position. doInitialize must run before doStart, because it creates
 * the connection and the session and reads host, channel, timeout, port, staleness and offsets
 * from configuration.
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
import org.cyvadex.ios.common.HandlePool;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.app.nav.FixListener;
import org.cyvadex.ios.nav.api.BinaryRecord;
import org.cyvadex.ios.nav.api.DefaultRecord;
import org.cyvadex.ios.nav.api.NoopRecord;
import org.cyvadex.ios.nav.model.ModelGlobals;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionEstimator;
import org.cyvadex.ios.nav.ref.locator.PositionUpdater;

public final class WSNNavigator extends RefCountedStartable implements PositionEstimator, MessageListener {
	public static final String[] strings = new String[32];
	public static final Logger log;
	public static WSNNavigator instance;
	public transient PositionUpdater session;
	/**
	 * Last known position per handle, overwritten on every stored update and read by fetchPosition
	 * when a live query fails.
	 */
	public final Map<TypedRecord, Position3D> positions = new HashMap<>();
	/**
	 * Requests waiting for a reply, guarded by synchronizing on the list itself in both
	 * sendRequest and handleResponse.
	 */
	public final List<PendingRequest> pendingRequests = new LinkedList<>();
	/**
	 * Non-null while a retry thread has been scheduled; connect clears it once the connect call
	 * returns, so a later failure can schedule a new one.
	 */
	public transient Thread reconnectThread;
	/**
	 * A value of -1 turns off every reconnect path in connect and scheduleReconnect.
	 */
	public int port;
	public String host;
	public short channel;
	/**
	 * Milliseconds passed to Object.wait in sendRequest; 0 makes the caller wait until a reply
	 * arrives.
	 */
	public int timeout;
	public ProtocolClient connection;
	public final TypedRecord localId;
	public float offsetX;
	public float offsetY;
	public float offsetZ;
	/**
	 * Maximum age in milliseconds before a cached position is marked invalid; -1 disables the
	 * check.
	 */
	public long staleMillis;

	public WSNNavigator() {
		// The default instance takes a fresh handle from the pool and names it from configuration,
		// falling back to an empty name.
		localId = HandlePool.nextHandle();
		localId.setName(ConfigManager.store.getOrDefault(strings[2], ""));
	}

	public WSNNavigator(final long pseudoId) {
		localId = HandlePool.getHandle(pseudoId);
		localId.setName(String.format(strings[10], pseudoId));
	}

	/**
	 * The request is queued before the message is sent, and the send happens while holding the
	 * request's monitor, so handleResponse cannot call notifyAll before wait has released that
	 * monitor and a fast reply is not lost.
	 */
	private Message sendRequest(final TypedRecord id, final Message msg) throws IOException {
		final PendingRequest req = new PendingRequest(id);
		synchronized (pendingRequests) {
			pendingRequests.add(req);
		}
		try {
			synchronized (req) {
				// A message whose epoch is -1 is never sent, so the response stays null and the
				// request is removed again below.
				if (msg.getEpoch() != -1) {
					connection.sendRecord(msg);
					req.wait(timeout);
				}
			}
		} catch (final InterruptedException ex) {
			// An interrupt only ends the wait early; the method still returns whatever response
			// has been set, possibly null.
			log.error(ex.getMessage(), ex);
		}
		// A reply that did arrive was already removed by handleResponse, so only an unanswered
		// request is removed here.
		if (req.getResponse() == null) {
			synchronized (pendingRequests) {
				pendingRequests.remove(req);
			}
		}
		return req.getResponse();
	}

	/**
	 * Returns null when the service knows no name for the id or the lookup fails, and callers then
	 * drop the event.
	 */
	private TypedRecord lookupId(final int id) {
		TypedRecord handle = null;
		try {
			final String name = connection.getNameById(id);
			if (name != null) {
				handle = HandlePool.getHandle(id);
				handle.setName(name);
			}
		} catch (IOException ex) {
			log.error(ex.getMessage(), ex);
		}
		return handle;
	}

	private Position3D storePosition(final TypedRecord id, final BinaryRecord packet) {
		Position3D tmpPos = new Position3D(packet.getText(), packet.getVersionMinor(), packet.getRevision(), //
         ModelGlobals.rootLocation.getPosition());
		// incoming coordinates are scaled by 100
		tmpPos.x = (tmpPos.x / 100.0f) + offsetX;
		tmpPos.y = (tmpPos.y / 100.0f) + offsetY;
		tmpPos.z = (tmpPos.z / 100.0f) + offsetZ;
		log.info(strings[1] + id.getName() + " " + tmpPos);
		positions.put(id, tmpPos);
		return tmpPos;
	}

	private void notifyListeners(final TypedRecord hostId, final Position3D posi) {
		final boolean printDebug = GPSNavigator.debugMode;
		final List<FixListener> listeners = session.getListeners();
		if (!listeners.isEmpty()) {
			final Iterator<FixListener> iter = listeners.iterator();
			if (printDebug || iter.hasNext()) {
				do {
					iter.next().updatePosition(hostId, posi);
				} while (iter.hasNext());
			}
		}
	}

	private void handlePositionEvent(final BinaryRecord packet) {

		// Events from sources the service cannot name are ignored, and nothing is cached for them.
		final TypedRecord id = lookupId(packet.getSourceId());
		if (id == null) {
			return;
		}
		final Position3D posi = storePosition(id, packet);
		if (session != null) {
			// Only the local handle's own position is pushed into the session, and for any other
			// source the method returns after caching.
			if (!id.getName().equals(localId.getName())) {
				return;
			}
			log.debug(WSNNavigator.class.getSimpleName() + strings[0] + posi);
			System.out.println(WSNNavigator.class.getSimpleName() + strings[0] + posi);
			session.setPosition(posi);
			// Outside debug mode the session handles notification, so listeners are called
			// directly only in debug mode or when there is no session.
			if (!GPSNavigator.debugMode) {
				return;
			}
		}
		notifyListeners(id, posi);
	}

	private void handleResponse(final DefaultRecord event) {
		final TypedRecord id = lookupId(event.getSourceId());
		if (id == null) {
			return;
		}
		synchronized (pendingRequests) {
			// Removes only the first matching entry as decided by PendingRequest's equality, so
			// duplicate requests for one id are answered one reply at a time, oldest first.
			int index = pendingRequests.indexOf(new PendingRequest(id));
			if (index >= 0) {
				final PendingRequest pending = pendingRequests.remove(index);
				synchronized (pending) {
					pending.setResponse(event);
					pending.notifyAll();
				}
			}
		}
	}

	private boolean connect() {
		final boolean scheduleRetry = GPSNavigator.debugMode;
		try {
			connection.connect(host, channel);
			reconnectThread = null;

			// Registration or a failed ping is turned into an IOException so that it goes through
			// the same status and retry handling as a network error.
			if (connection.registerWithKey(getClass().getSimpleName(), 5000L) == -1) {
				throw new IOException(strings[8]);
			}

			if (!connection.pingWithTimeout(3, 5000L)) {
				throw new IOException(strings[6] + String.format(strings[9], 3) + strings[7]);
			}
			return true;
		} catch (final UnresolvedAddressException ex) {
			log.error(ex.getMessage(), ex);
			status = ex.getMessage();
			if (port != -1) {
				scheduleReconnect();
				// With reconnecting enabled and debug mode off, a failure still reports true
				// because a retry thread has been scheduled.
				if (!scheduleRetry) {
					return true;
				}
			}
			return false;
		} catch (final IOException ex) {
			log.error(ex.getMessage(), ex);
			status = ex.getMessage();
			if (port != -1) {
				scheduleReconnect();
				if (!scheduleRetry) {
					return true;
				}
			}
			return false;
		}
	}

	private void disconnect() {
		try {
			connection.disconnect();
		} catch (final IOException ex) {
			log.error(ex.getMessage(), ex);
		}
	}

	private void scheduleReconnect() {
		// The connection is closed before scheduling so the poller starts from a disconnected
		// client.
		if (connection.isConnected()) {
			try {
				connection.disconnect();
			} catch (final IOException ex) {
				log.error(ex.getMessage(), ex);
			}
		}
		// a port of -1 disables reconnecting
		if (port != -1 && reconnectThread == null) {
			log.info(strings[3] + host + "" + channel);
			reconnectThread = new WsnPollerThread(this);
			reconnectThread.start();
		}
	}

	public static Logger getLogger() {
		return log;
	}

	public static WSNNavigator getNavigator() {
		// Created lazily on first call and reused afterwards; forId, by contrast, builds a new
		// instance on every call.
		if (instance == null) {
			instance = new WSNNavigator();
		}
		return instance;
	}

	public static WSNNavigator forId(final long pseudoId) {
		return new WSNNavigator(pseudoId);
	}

	public static int getPort(WSNNavigator self) {
		return self.port;
	}

	public static ProtocolClient getConnection(WSNNavigator self) {
		return self.connection;
	}

	public static boolean tryConnect(WSNNavigator self) {
		return self.connect();
	}

	@Override
	public void reset() {
		// Stops the old session's updates first; the new session keeps the old listener list, so
		// session must already exist.
		tryStart();
		session = new PositionUpdater(this, localId, null, ModelGlobals.rootLocation.getPosition(), session.getListeners());
		session.setForceUpdate(true);
		session.startUpdates();
	}

	@Override
	public boolean accepts(final FixListener listener) {
		return session.addListener(listener);
	}

	@Override
	public List<FixListener> getFixes() {
		return session.getListeners();
	}

	@Override
	public void register(final FixListener fd) {
		session.removeListener(fd);
	}

	@Override
	public void setFixes(final List<FixListener> listener2) {
		session.reconfigure(localId, null, ModelGlobals.rootLocation.getPosition(), listener2);
	}

	@Override
	public Position3D averageOf(final Object[] points) {
		return getPosition2();
	}

	@Override
	public Position3D getPosition() {
		return fetchPosition(localId);
	}

	@Override
	public TypedRecord getKey() {
		return localId;
	}

	@Override
	public Position3D getPosition2() {
		return null;
	}

	@Override
	public Position3D updateWith(final Position3D pos) {
		return pos;
	}

	/**
	 * The target's name is resolved to a service id, and only ids above zero are queried, with the
	 * id carried as the request's epoch.
	 */
	public Position3D fetchPosition(final TypedRecord target) {
		Position3D posi = null;
		try {
			final int id = connection.lookupId(target.getName(), true);
			if (id > 0) {
				final Message pkt = new NoopRecord();
				pkt.setEpoch(id);
				final Message reply = sendRequest(target, pkt);
				if (reply instanceof DefaultRecord) {
					posi = storePosition(target, (DefaultRecord) reply);
				} else {
					posi = null;
				}
			}
		} catch (final IOException ex) {
			log.error(ex.getMessage(), ex);
			posi = null;
		}
		if (posi == null) {
			// Falls back to the cached value when the query fails, times out or returns another
			// record type.
			posi = positions.get(target);
			if (posi != null) {
				final long age = System.currentTimeMillis() - posi.timestamp;
				final long maxAge = staleMillis;
				// time expired -> declare unknown
				if ((maxAge != -1) && (age > maxAge)) {
					posi.valid = false;
				}
			}
		}
		return posi;
	}

	@Override
	public boolean doInitialize() {
		connection = new ProtocolClient();
		connection.addListener(this);
		Message.getFactory().registerClass(BinaryRecord.class);
		Message.getFactory().registerClass(DefaultRecord.class);
		Message.getFactory().setDebug(false);

		// Settings are parsed in this order, and the first bad value sets status and returns
		// false, leaving fields parsed earlier set and later ones unchanged.
		host = ConfigManager.store.getOrDefault(strings[19], strings[13]);
		final String channelStr = ConfigManager.store.getOrDefault(strings[14], strings[22]);
		final String timeoutStr = ConfigManager.store.getOrDefault(strings[23], strings[30]);
		final String portStr = ConfigManager.store.getOrDefault(strings[18], strings[22]);
		try {
			channel = Short.parseShort(channelStr);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);

			final String msg = strings[25] + channelStr + strings[27];
			status = msg;
			return false;
		}
		try {
			timeout = Integer.parseInt(timeoutStr);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);

			final String msg = strings[15] + timeoutStr + strings[17];
			status = msg;
			return false;
		}
		try {
			port = Integer.parseInt(portStr);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);

			final String msg = strings[31] + portStr + strings[17];
			status = msg;
			return false;
		}
		final String staleMillisStr = ConfigManager.store.getOrDefault(strings[20], strings[22]);
		final String xOffsRaw = ConfigManager.store.getOrDefault(strings[24], "0");
		final String yOffsRaw = ConfigManager.store.getOrDefault(strings[11], "0");
		final String zOffsRaw = ConfigManager.store.getOrDefault(strings[28], "0");
		try {
			// Parsed as an int, so the stored long never exceeds the int range.
			staleMillis = Integer.parseInt(staleMillisStr);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);

			final String msg = strings[29] + staleMillisStr + strings[17];
			status = msg;
			return false;
		}
		try {
			offsetX = Float.parseFloat(xOffsRaw);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);
			final String msg = strings[12] + xOffsRaw + strings[21];
			status = msg;
			return false;
		}
		try {
			offsetY = Float.parseFloat(yOffsRaw);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);
			final String msg = strings[16] + yOffsRaw + strings[21];
			status = msg;
			return false;
		}
		try {
			offsetZ = Float.parseFloat(zOffsRaw);
		} catch (final NumberFormatException ex) {
			log.error(ex.getMessage(), ex);
			final String msg = strings[26] + zOffsRaw + strings[21];
			status = msg;
			return false;
		}
		// An existing session is kept, so its listeners survive a repeated initialization.
		if (session == null) {
			session = new PositionUpdater(this, localId, null, ModelGlobals.rootLocation.getPosition(), new ArrayList<FixListener>());
		}
		session.startUpdates();
		return true;
	}

	@Override
	public boolean doStart() {
		if (session != null) {
			session.setForceUpdate(true);
		}
		// The result of connect is ignored, so start always succeeds and failures show only
		// through status and the retry thread.
		connect();
		return true;
	}

	@Override
	public void doShutdown() {
		if (session != null) {
			session.stopUpdates();
		}
		super.doShutdown();
	}

	@Override
	public void stop2() {
	}

	@Override
	public void tryStart() {
		if (session != null) {
			session.stopUpdates();
		}
	}

	@Override
	public void doStop() {
		disconnect();
	}

	@Override
	public void onEvent(final ClientEvent msg) {
		// Only type 4 events carry records; a DefaultRecord is treated as a reply and, in debug
		// mode only, is also handled as a position if it is a BinaryRecord.
		if (msg.getType() == 4) {
			final Message evt = msg.getRecord();
			if (evt instanceof DefaultRecord) {
				handleResponse((DefaultRecord) evt);
				if (!GPSNavigator.debugMode) {
					return;
				}
			}
			if (evt instanceof BinaryRecord) {
				handlePositionEvent((BinaryRecord) evt);
			}
		}

		// Event types 2 and 3 both close the connection and schedule a reconnect.
		if (msg.getType() == 2 || msg.getType() == 3) {
			log.warn(strings[4] + host + "" + channel + strings[5]);
			scheduleReconnect();
		}
	}

	static {
		// string table, XOR-decoded at class load
		final String[] encoded = {
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "",
				"", "", "", "", "", "", "", "" };
		for (int index = 0; index < encoded.length; index++) {
			final char[] chars = encoded[index].toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				// The key cycles every five characters, so positions 0 and 5 of an entry use the
				// same key value.
				final int keyIndex = pos % 5;
				chars[pos] = (char) (chars[pos] ^ (keyIndex == 0 ? 74
						: keyIndex == 1 ? 127 : keyIndex == 2 ? 23 : keyIndex == 3 ? 120 : 117));
			}
			strings[index] = new String(chars).intern();
		}
		// The logger is assigned after the table is filled, so any use of log during the loop
		// would see null.
		log = Logger.getLogger(WSNNavigator.class);
	}
}
