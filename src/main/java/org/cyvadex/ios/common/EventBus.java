/*
 * Maps component types to registered component instances, and component types to registration
 * listeners. add files a component under its runtime class, each superclass that is still a
 * Component, and each Component interface that those classes declare directly. Every filing
 * notifies the listeners of that type on new threads. remove reverses this, and first unsubscribes
 * a component that is itself a listener. find returns the first component filed for a type. Only
 * addTo, removeFrom and removeFromAll lock the bus; add, remove, find and clear do not.
 */
package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.cyvadex.ios.common.startup.Component;
import org.cyvadex.ios.common.startup.StartupState;

public final class EventBus implements Registry, Provider {
	/**
	 * Listeners per component type; notifyRegister and notifyUnregister read it to know whom to
	 * tell.
	 */
	public final Map<Class<?>, List<RegistrationListener>> tasksByType = new HashMap<>();

	/**
	 * type -> Component impls registered for it
	 */
	public final Map<Class<?>, List<Component>> handlersByType = new HashMap<>();

	public static final Logger LOG = Logger.getLogger(EventBus.class);

	/**
	 * Process-wide bus returned by getInstance.
	 */
	public static final Registry INSTANCE = new EventBus();

	/**
	 * Log text pieces placed around class names in trace output: indexes 4 and 5 are used by add,
	 * 1 and 0 by remove, 2 and 3 by find.
	 */
	public static final String[] messages = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
	};

	// Reverses the XOR applied to the stored literals.
	private static String decode(final String s) {
		final char[] cs = s.toCharArray();
		for(int i = 0; i < cs.length; i++) {
			final int k = i % 5;
			cs[i] = (char) (cs[i] ^ (k == 0 ? 34 : k == 1 ? 111 : k == 2 ? 25 : k == 3 ? 101 : 125));
		}
		// Interned, so equal decoded texts share one String instance.
		return new String(cs).intern();
	}

	/**
	 * Starts one new thread per listener subscribed to exactly this type, so callbacks run
	 * concurrently with the caller and with each other, in no set order; a failing listener is
	 * only logged by RegisterTask.
	 */
	private void notifyRegister(final Class<?> c, final Component h) {
		final boolean continueOnError = RegistryHub.continueOnError;
		final List<RegistrationListener> l = tasksByType.get(c);
		if(l != null) {
			final Iterator<RegistrationListener> it = l.iterator();
			if(continueOnError || it.hasNext()) {
				do {
					final RegistrationListener r = it.next();
					new Thread(new RegisterTask(this,r,h)).start();
				} while(it.hasNext());
			}
		}
	}

	/**
	 * Creates the list on first use; duplicates are not filtered, so adding the same component
	 * twice lists it twice and notifies twice.
	 */
	private void addHandler(final Component h, final Class<? extends Component> type) {
		List<Component> l = handlersByType.get(type);
		if(l==null) {
			l = new ArrayList<>();
			handlersByType.put(type, l);
		}
		l.add(h);
		notifyRegister(type,h);
	}

	public static Logger getLogger() {
		return LOG;
	}

	private void notifyUnregister(final Class<?> c, final Component t) {
		final boolean continueOnError = RegistryHub.continueOnError;
		final List<RegistrationListener> l = tasksByType.get(c);
		if(l != null) {
			final Iterator<RegistrationListener> it = l.iterator();
			if(continueOnError || it.hasNext()) {
				do {
					final RegistrationListener r = it.next();
					new Thread(new UnregisterTask(this,r,t)).start();
				} while(it.hasNext());
			}
		}
	}

	/**
	 * Returns true when the type has no list, otherwise whether the component was in it. Listeners
	 * are notified even when it was not, and an emptied list is dropped so that find sees no key.
	 */
	private boolean removeHandler(final Component h, final Class<? extends Component> type) {
		final List<Component> l = handlersByType.get(type);
		boolean ret = true;
		a: do {
			if(l == null) {
				break a;
			}
			ret &= l.remove(h);
			notifyUnregister(type,h);
			if(l.isEmpty()) {
				handlersByType.remove(type);
			}
		} while(false);
		return ret;
	}

	public static Registry getInstance() {
		return INSTANCE;
	}

	/** Subscribes the listener to the registrations of components of the given type. */
	public synchronized boolean addTo(final RegistrationListener r, final Class<?> type) {
		// Adding the same listener twice keeps it twice, so it gets two threads for each
		// registration.
		List<RegistrationListener> l = tasksByType.get(type);
		if(l == null) {
			l = new ArrayList<>();
			tasksByType.put(type, l);
		}
		return l.add(r);
	}

	/**
	 * An unknown type counts as success; ArrayList.remove drops only the first occurrence, so a
	 * listener added twice stays subscribed once.
	 */
	public synchronized boolean removeFrom(final RegistrationListener r, final Class<?> type) {
		boolean ret = true;
		final List<RegistrationListener> l = tasksByType.get(type);
		a: do {
			if(l == null) {
				break a;
			}
			ret &= l.remove(r);
			if(l.isEmpty()) {
				tasksByType.remove(type);
			}
		} while(false);
		return ret;
	}

	/*
	 * registers the component under its class, its component superclasses
	 * and every component interface they implement
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean add(final Component h) {
		final boolean continueOnError = RegistryHub.continueOnError;
		Class<?> t = h.getClass();
		if(getLogger().isTraceEnabled()) {
			getLogger().trace(messages[4] + t.getName() + messages[5]);
		}
		// Example: for class A extends B, where B implements Subscriber and A declares no
		// interfaces, the loop files A, then B and Subscriber, and stops at Object; Component
		// itself is a key only if some class in the chain lists it directly.
		while(t != null) {
			addHandler(h,(Class<? extends Component>) t);
			for(final Class<?> f : t.getInterfaces()) {
				if(Component.class.isAssignableFrom(f)) {
					addHandler(h,(Class<? extends Component>) f);
				}
			}
			t = Component.class.isAssignableFrom(t.getSuperclass()) ? t.getSuperclass() : null;
		}
		if(StartupState.instanceCount != 0) {
			RegistryHub.continueOnError = continueOnError;
		}
		// Always reports true, even for a component that was already added.
		return true;
	}

	@Override
	@SuppressWarnings("unchecked")
	public boolean remove(final Component h) {
		Class<?> t = h.getClass();
		if(getLogger().isTraceEnabled()) {
			getLogger().trace(messages[1] + t.getName() + messages[0]);
		}
		boolean ret = true;
		// A component that is also a listener is unsubscribed from every type before its own
		// entries are removed.
		if(h instanceof RegistrationListener) {
			ret &= removeFromAll((RegistrationListener) h);
		}
		while(t != null) {
			ret &= removeHandler(h,(Class<? extends Component>) t);
			for(final Class<?> f : t.getInterfaces()) {
				if(Component.class.isAssignableFrom(f)) {
					// The non-short-circuit & lets every removal run even after an earlier one has
					// returned false.
					ret = removeHandler(h,(Class<? extends Component>) f) & ret;
				}
			}
			t = Component.class.isAssignableFrom(t.getSuperclass()) ? t.getSuperclass() : null;
		}
		return ret;
	}

	@Override
	public Component find(final Object type) {
		// Lookup goes by equality with the given object, so it has to be a Class to match; when
		// several components are filed under a type, the first one added wins.
		final List<Component> l = handlersByType.get(type);
		if(l != null && !l.isEmpty()) {
			final Component h = l.get(0);
			if(LOG.isTraceEnabled()) {
				LOG.trace(new StringBuilder(messages[2]).append(((Class<?>)type).getName())
						.append(messages[3]).append(h.getClass().getName()).toString());
			}
			return h;
		}
		return null;
	}

	@Override
	public void clear() {
		// Drops all components and subscriptions without notifying any listener.
		handlersByType.clear();
		tasksByType.clear();
	}

	/**
	 * Returns true only if every removeFrom succeeds. removeFrom fails only when a type's list
	 * lacks the listener, so a listener subscribed to just some types makes this false, and so
	 * does remove for such a component.
	 */
	public synchronized boolean removeFromAll(final RegistrationListener r) {
		final boolean continueOnError = RegistryHub.continueOnError;
		boolean ret = true;
		// iterate over a copy: removeFrom may drop keys from the map
		final Iterator<Class<?>> it = new ArrayList<>(tasksByType.keySet()).iterator();
		if(continueOnError || it.hasNext()) {
			do {
				ret &= removeFrom(r,it.next());
			} while(it.hasNext());
		}
		return ret;
	}
}
