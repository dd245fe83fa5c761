/*
 * Record store and position converter built around three parts that share one MessageQueueRouter:
 * a NavService tracker, a JobDispatcher matcher and the router itself. Incoming records go to the
 * matcher; storeTime and findRecord derive a time key from a component, then create or drain the
 * queue for that key. The lifecycle methods run in order: doInitialize opens the optional socket
 * channel and then initializes store, tracker and matcher; doStart and doStop drive only the
 * tracker; doShutdown releases everything. Of the converter methods, only lookupPosition, toWgs84
 * and toWgs84Corrected do work, sending a request over the channel and parsing the reply as WGS84.
 */
package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.SocketClient;
import org.cyvadex.ios.common.TypedRecord;
import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.RefCountedStartable;
import org.cyvadex.ios.nav.model.location.Location;
import org.cyvadex.ios.nav.pos.BlendWeights;
import org.cyvadex.ios.nav.pos.Position3D;
import org.cyvadex.ios.nav.pos.PositionWGS84;

/**
 * Usługa nawigacji przyjmująca rekordy i udostępniająca je według czasu.
 * 
 * Position converter that forwards record lookups and WGS84 conversions
 * through a request channel; the other queries return no result.
 *
 */
public final class NavigationService extends
	RefCountedStartable implements PositionConverter {
	public static final String[] TEXTS = { decode(""), decode(""), decode(""),
			decode(""), decode("") };

	public static final Logger logger = Logger
			.getLogger(NavigationService.class);
	
	/**
	 * Every constructor call overwrites this, so the latest instance wins; getInstance builds one
	 * only while it is still null.
	 */
	public static NavigationService instance;

	/**
	 * Jednorazowa inicjalizacja singletona.
	 */
	public NavigationService() {
		super();
		logger.debug(TEXTS[4]);
		// The tracker and the matcher get the same router, and the tracker also gets this service.
		store = new MessageQueueRouter();
		tracker = new NavService(this,store);
		matcher = new JobDispatcher(store);
		instance = this;
	}

	/**
	 * Metoda pozwalająca dostać się do instancji singletona.
	 */
	public static NavigationService getInstance() {
		if (instance==null)
			instance = new NavigationService();
		return instance;
	}

	/**
	 * Bramka dla nowych rekordów.
	 */
	public boolean addRecord(Record record, Object editor) {
		// The result is whatever dispatchAll on the matcher reports.
		return matcher.dispatchAll(record);
	}
	
	/**
	 * For a NavEntity the id is the key unless the static flag is non-zero; any other component
	 * uses getTime. Example: with flag 0, a NavEntity with id 7 gives key 7.
	 */
	private long resolveTime(Component comp) {
		long time;
		if (comp instanceof NavEntity) {
			time = ((NavEntity)comp).getId();
			if (flag != 0)
				time = comp.getTime();
		} else {
			time = comp.getTime();
		}
		return time;
	}

	/**
	 * Zakłada kolejkę dla czasu komponentu i przekazuje ten czas do dopasowania.
	 */
	public boolean storeTime(Component entity) {
		// The queue for the key is created before the matcher is ticked with that same key; the
		// method always returns true.
		long time = resolveTime(entity);
		store.createQueue(time);
		matcher.onTick(time);
		return true;
	}
	
	/**
	 * Wyciąga pierwszy rekord dla danego czasu.
	 */
	public Record findRecord(Component entity) {
		long time = resolveTime(entity);
		// The key is derived the same way as in storeTime, so a record is found only when both
		// calls see the same flag value.
		Record dequeue = store.dequeue(time);
		return dequeue;
	}

	/**
	 * Startup.
	 */
	@Override
	public boolean doInitialize() {
		// The && chain runs channel, store, tracker, matcher in that order and stops at the first
		// false, so later parts stay uninitialized.
		return openChannel() && store.initialize() && tracker.initialize() && matcher.initialize();
	}

	/**
	 * Connects the remote converter's channel to the line server of the host and port settings
	 * (those of PositionReporter); without a host there is no remote conversion.
	 */
	private boolean openChannel() {
		// A missing host leaves channel null and still counts as success; the remote methods then
		// return null.
		String host = ConfigManager.store.getProperty(PositionReporter.strings[7]);
		if (host == null)
			return true;
		// The port stays 12052 when the setting is absent or fails to parse; Short.valueOf also
		// throws for values above 32767, for example 40000, which likewise keeps the default.
		short port = 12052;
		try {
			port = Short.valueOf(ConfigManager.store.getOrDefault(PositionReporter.strings[9], String.valueOf(12052)));
		} catch (NumberFormatException e) {
			logger.warn(PositionReporter.strings[13]);
		}
		channel = new SocketClient(host, port);
		return channel.open();
	}

	/**
	 * Shutdown.
	 */
	@Override
	public void doShutdown() {
		// Shutdown order is store, tracker, matcher, then the channel only if openChannel created
		// one.
		logger.debug(TEXTS[3]);
		store.shutdown();
		tracker.shutdown();
		matcher.shutdown();
		if (channel != null)
			channel.close();
		logger.debug(TEXTS[2]);
	}

	/**
	 * Start.
	 */
	@Override
	public boolean doStart() {
		return tracker.start();
	}

	/**
	 * Stop.
	 */
	@Override
	public void doStop() {
		logger.debug(TEXTS[1]);
		tracker.stop();
		logger.debug(TEXTS[0]);
	}

	// Odszyfrowuje napis zapisany w kodzie.
	private static String decode(String s) {
		char[] cs = s.toCharArray();
		for (int i = 0; i < cs.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 74;
				break;
			case 1:
				key = 104;
				break;
			case 2:
				key = 74;
				break;
			case 3:
				key = 91;
				break;
			default:
				key = 87;
				break;
			}
			cs[i] = (char) (cs[i] ^ key);
		}
		return new String(cs).intern();
	}

	public final MessageQueueRouter store;
	public final JobDispatcher matcher;
	public final NavService tracker;
	/**
	 * Static, so it is shared by all instances and read on each resolveTime call.
	 */
	public static int flag = 0;

	/**
	 * Index 2 prefixes record lookups, 4 plain conversions and 0 corrected ones; 1 sits between
	 * request and reply in log lines, and 3 is the plugin name.
	 */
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

	/**
	 * Returns null without a channel; otherwise it sends the prefix plus the formatted record,
	 * logs request and reply, and returns the reply as parsed by RecordParser.
	 */
	public PositionWGS84 lookupPosition(final TypedRecord rec) {
		if (channel == null)
			return null;
		final String fromNet = channel.sendAndReceive(new StringBuilder(strings[2]).append(NavDataFormat.formatRecord(rec)).append("").toString());
		this.log.info(new StringBuilder(strings[2]).append(NavDataFormat.formatRecord(rec))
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
		if (channel == null)
			return null;
		// The request uses NavDataFormat for the position, while the log line appends the
		// position's own toString.
		final String fromNet = channel.sendAndReceive(new StringBuilder(strings[4]).append(NavDataFormat.format(pos)).append("").toString());
		this.log.info(new StringBuilder(strings[4]).append(pos)
				.append(strings[1]).append(fromNet).toString());
		return RecordParser.parsePositionWGS84(fromNet);
	}

	/**
	 * The caller's array is XORed in place with KEY, whose five entries repeat along the array.
	 */
	private static String obfuscated(final char[] array) {
		for(int i = 0, m=array.length ; i<m; i++) {
			array[i] ^= KEY[i%5];
		}
		return new String(array).intern();
	}
	
	private static final int[] KEY = {42, 98, 69, 123, 92};
	
	public static final Logger log = Logger.getLogger (NavigationService.class);

	/**
	 * Stays null until openChannel finds a host setting.
	 */
	public SocketClient channel;

	@Override
	public String getName() {
		return strings[3];
	}

	@Override
	public PositionWGS84 toWgs84Corrected(final Position3D src) {
			// Same exchange as toWgs84, but with prefix strings[0].
			if (channel == null)
				return null;
			final String fromNet = channel.sendAndReceive(new StringBuilder(strings[0]).append(NavDataFormat.format(src)).append("").toString());
			this.log.info(new StringBuilder(strings[0]).append(src)
					.append(strings[1]).append(fromNet).toString());
			return RecordParser.parsePositionWGS84(fromNet);
	}
}
