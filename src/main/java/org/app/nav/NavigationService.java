package org.app.nav;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.Record;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.RefCountedStartable;

/**
 * Usługa nawigacji przyjmująca rekordy i udostępniająca je według czasu.
 */
public final class NavigationService extends
	RefCountedStartable {
	public static final String[] TEXTS = { decode(""), decode(""), decode(""),
			decode(""), decode("") };

	public static final Logger logger = Logger
			.getLogger(NavigationService.class);
	
	public static NavigationService instance;

	/**
	 * Jednorazowa inicjalizacja singletona.
	 */
	public NavigationService() {
		super();
		logger.debug(TEXTS[4]);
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
		return matcher.dispatchAll(record);
	}
	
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
		Record dequeue = store.dequeue(time);
		return dequeue;
	}

	/**
	 * Startup.
	 */
	@Override
	public boolean doInitialize() {
		return store.initialize() && tracker.initialize() && matcher.initialize();
	}

	/**
	 * Shutdown.
	 */
	@Override
	public void doShutdown() {
		logger.debug(TEXTS[3]);
		store.shutdown();
		tracker.shutdown();
		matcher.shutdown();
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
	public static int flag = 0;
}
