/*
 * Runnable that calls register on one listener for one component; EventBus starts each one on its
 * own thread. An Exception thrown by the listener is caught and logged as an error naming the
 * component's toString, so it does not reach the thread's uncaught handler, and the exception
 * object is not passed to the log.
 */
package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.Component;

public class RegisterTask implements Runnable {
	public final EventBus bus;
	public final RegistrationListener target;
	public final Component component;

	public static final String[] messages = { decode(""), decode("") };

	// Reverses the XOR applied to the stored literals.
	private static String decode(final String s) {
		final char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			final int k = i % 5;
			cs[i] = (char) (cs[i] ^ (k == 0 ? 121 : k == 1 ? 124 : k == 2 ? 119 : k == 3 ? 51 : 116));
		}
		return new String(cs).intern();
	}

	public RegisterTask(EventBus eventBus, RegistrationListener r, Component c) {
		bus = eventBus;
		target = r;
		component = c;
	}

	@Override
	public void run() {
		try {
			target.register(component);
		} catch(final Exception e) {
			EventBus.getLogger().error(new StringBuilder(messages[0]).append(component).append(messages[1]).toString());
		}
	}
}
