/*
 * Manages activation of one key held in a KeyManager cache, as an application component.
 * activateDefault takes the key id from Config.store or, when none is stored, from the cache's
 * only entry, then hands it to activate, which opens the cache for that id, activates the matching
 * entry and saves its certificate back into Config.store. deactivate closes whichever key is
 * active, and doInitialize and doShutdown wrap the cache's lifetime around the superclass's. The
 * three activation methods are synchronized on the instance, so their changes to the cache do not
 * interleave.
 */
package org.app.nav;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.api.ApplicationInfo;
import org.cyvadex.ios.common.conf.Config;
import org.cyvadex.ios.common.conf.KeyType;
import org.cyvadex.ios.common.data.KeyEntry;
import org.cyvadex.ios.common.util.KeyManager;

public class Activator extends ApplicationInfo implements ActivatorApi {

	public static final Logger log = Logger.getLogger(Activator.class);

	public final KeyManager cache = new KeyManager();

	public Activator() {
		// The static block has filled strings by the time any constructor runs, so the name and
		// description passed up are already set.
		super(strings[1], strings[0]);
	}

	@Override
	public synchronized boolean activateDefault() {
		final boolean debug = ModuleLoader.initFlag!=0;
		// A stored value takes precedence; the cache is consulted only when nothing is stored.
		String key = Config.store.getValue(strings[3]);
		if(key==null) {
			final List<KeyEntry> list = cache.getKeys();
			final int size = list.size();
			// Zero or several cached keys give no single candidate, so key stays null and activate
			// is still called with null.
			if(size!=1) {
				log.error(strings[4]);
			} else {
				KeyEntry keys = list.get(0);
				key = keys.getId();
				if(debug) {
					log.error(strings[4]);
				}
			}
		}
		return activate(key);
	}

	public synchronized boolean activate(final String certificateKey) {
		final boolean debug = ModuleLoader.initFlag!=0;
		// A second activation is refused while one is active; deactivate must run first.
		if(cache.isActive()) {
			log.error(strings[10]+certificateKey+strings[6]);
			return false;
		}
		// If the cache cannot be opened, no entry is touched and nothing is written to the config.
		boolean good = cache.open(certificateKey);
		if(!good) {
			log.error(strings[9]+certificateKey+strings[8]);
			return false;
		}
		final List<KeyEntry> list = cache.getKeys();
		final Iterator<KeyEntry> itr = list.iterator();
		if(debug || itr.hasNext()) {
			// Activates the first entry whose id matches and stores its certificate.
			search:
			do {
				final KeyEntry key = itr.next();
				final String id = key.getId();
				// Entries with another id are skipped; because break search leaves after the first
				// match, the inner while acts once, like an if.
				good = certificateKey.equals(id);
				while(good) {
					good = cache.activate(key);
					if(debug) {
						continue;
					}
					if(good) {
						if(log.isTraceEnabled()) {
							log.trace(strings[13]+certificateKey+strings[7]);
						}
						final String cert = key.getCertificate();
						// The certificate is stored only after cache.activate succeeds for the
						// matching entry.
						Config.store.setValue(strings[12], cert, KeyType.CERTIFICATE);
					} else {
						log.error(strings[13]+certificateKey+strings[11]);
					}
					break search;
				}
			} while(itr.hasNext());
		}
		// The result is read from the cache rather than from good, so a search that finds no
		// matching id reports whatever state open left.
		return cache.isActive();
	}

	@Override
	public synchronized boolean deactivate() {
		final boolean done = cache.isActive();
		if(!done) {
			log.error(strings[5]);
			return false;
		}
		// The active key is read first so close targets the same key that was opened.
		final String certificateKey = cache.getActiveKey();
		return cache.close(certificateKey);
	}

	@Override
	public boolean doInitialize() {
		// The cache is initialized before the superclass; on failure the superclass initialization
		// is skipped and false is returned.
		final boolean ok = cache.initialize();
		if(!ok) {
			log.error(strings[2]);
			return false;
		}
		return super.doInitialize();
	}

	@Override
	public void doShutdown() {
		// Shutdown runs in the reverse order of doInitialize: cache first, then the superclass.
		cache.shutdown();
		super.doShutdown();
	}

	public static final String strings[];
	// Decodes the XOR-masked message strings.
	static {
		// i tracks state: the default case fills index 0, cases 0 to 11 fill indexes 1 to 12 and
		// move to the next case, and case 12 fills index 13 and exits; each character is XORed
		// with one of five values picked by ix%5, for example ix=7 gives 7%5=2 and the value 90.
		final String[] r = new String[14];
		int i = -1;
		String buf = "";
		int cb = 0;
		decode:
		for(;;) {
			final char[] chars = buf.toCharArray();
			final int length = chars.length;
			for(int ix=0; length>ix; ix++) {
				final char c = chars[ix];
				final int n = ix%5;
				final int v = n==0 ? 87 : n==1 ? 71 : n==2 ? 90 : n==3 ? 19 : 48;
				chars[ix] = (char)(c^v);
			}
			final String str = new String(chars).intern();
			switch(i) {
			case 0:
				r[cb] = str;
				buf = "";
				i = 1;
				cb = 2;
				break;
			case 1:
				r[cb] = str;
				buf = "";
				i = 2;
				cb = 3;
				break;
			case 2:
				r[cb] = str;
				buf = "";
				i = 3;
				cb = 4;
				break;
			case 3:
				r[cb] = str;
				buf = "";
				i = 4;
				cb = 5;
				break;
			case 4:
				r[cb] = str;
				buf = "";
				i = 5;
				cb = 6;
				break;
			case 5:
				r[cb] = str;
				buf = "";
				i = 6;
				cb = 7;
				break;
			case 6:
				r[cb] = str;
				buf = "";
				i = 7;
				cb = 8;
				break;
			case 7:
				r[cb] = str;
				buf = "";
				i = 8;
				cb = 9;
				break;
			case 8:
				r[cb] = str;
				buf = "";
				i = 9;
				cb = 10;
				break;
			case 9:
				r[cb] = str;
				buf = "";
				i = 10;
				cb = 11;
				break;
			case 10:
				r[cb] = str;
				buf = "";
				i = 11;
				cb = 12;
				break;
			case 11:
				r[cb] = str;
				buf = "";
				i = 12;
				cb = 13;
				break;
			case 12:
				r[cb] = str;
				break decode;
			default:
				r[cb] = str;
				buf = "";
				i = 0;
				cb = 1;
				break;
			}
		}
		strings = r;
	}

}
