/*
 * Writes a tracker's status to the configuration after its timeout: run keeps waiting while
 * sleepRemaining, given the time since handle(owner) and the tracker timeout, returns true, and
 * the first time the deadline has passed it saves the status under configKey and ends.
 */
package org.cyvadex.ios.nav.ref.locator;

import org.cyvadex.ios.common.conf.ConfigManager;
import org.cyvadex.ios.common.util.ThreadUtil;

/**
 * Thread that stores the tracker status in the configuration once the timeout has elapsed
 * 
 */
public class TimedConfigSaver extends Thread{
	
	public static final String configKey;
	static {
		// configKey is built by XOR-ing each char with a mask picked by index modulo 5, then
		// interned.
		char[] configKeystr = "".toCharArray();
		for (int i = 0, len = configKeystr.length; len > i; i++) {
			char q;
			switch (i % 5) {
			case 0:
				q = 'F';
				break;
			case 1:
				q = '`';
				break;
			case 2:
				q = '\n';
				break;
			case 3:
				q = 'O';
				break;
			default:
				q = 28;
				break;
			}
			
			configKeystr [i] = (char) (configKeystr [i] ^ q);
		}
		configKey = new String(configKeystr).intern();
	}

	public final LocationStatusTracker owner;
	
	/**
	 * Constructor
	 */
	public TimedConfigSaver(final LocationStatusTracker parent) {
		this.owner = parent;
	}
	
	@Override
	public void run() {
		while(!isInterrupted() && ThreadUtil.sleepRemaining(System.currentTimeMillis() - LocationStatusTracker.handle(owner), LocationStatusTracker.getTimeoutMs(owner)))
			if ((System.currentTimeMillis() > LocationStatusTracker.handle(owner) + LocationStatusTracker.getTimeoutMs(owner))) {
				synchronized (LocationStatusTracker.getLock()) {
					ConfigManager.store.put(configKey, LocationStatusTracker.getStatus(owner));
					LocationStatusTracker.setConfiguredStatus(owner,LocationStatusTracker.getStatus(owner));
				}
				break;
			}
	}
}
