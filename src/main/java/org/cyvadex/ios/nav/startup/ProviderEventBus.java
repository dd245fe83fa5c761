package org.cyvadex.ios.nav.startup;

import java.util.Vector;

import org.cyvadex.ios.common.startup.AbstractService;
import org.cyvadex.ios.nav.ref.locator.rpbased.ResultFilter;
import org.cyvadex.ios.nav.ref.locator.rpbased.WeightedLocator;

/**
 * A dispatching bus for events posted under a key.
 */
public class ProviderEventBus extends AbstractService {

	/**
	 * Registered subscriptions.
	 */
	public Vector subscriptions;
	
	/**
	 * Events posted so far, replayed to new subscribers.
	 */
	public Vector pendingEvents;
	
	@Override
	public boolean doInitialize() {
		subscriptions = new Vector();
		pendingEvents = new Vector();
		return true;
	}
	
	/**
	 * Subscribes a consumer and replays the pending events.
	 */
	public boolean subscribe(Object consumer, String key) {
		final int count = ProviderEventBus.depth;
		subscriptions.add(new Subscription(this, consumer, key));
		

if (count != 0) { AbstractService.instanceCount++; } else {
		//forward pending events
		for (int i = 0; i < pendingEvents.size(); i++) {
			final EventRecord current = (PendingEvent) pendingEvents.get(i);
			deliver(current.getPayload(), current.getKey());
		}
}
		
		return true;
	}
	
	/**
	 * Records the event and delivers it to the subscribers.
	 * @param key the consumer key/id
	 * @param event the object to dispatch
	 */
	public boolean post(Object event, String key) {
		final int count = ProviderEventBus.depth;
		pendingEvents.add(new PendingEvent(this, event, key));
		
		deliver(event, key);
		
		if (AbstractService.instanceCount != 0) {
			ProviderEventBus.depth = count + 1;
		}
		return true;
	}

	/**
	 * Delivers a matching event to the subscribers of the same key that have
	 * not received one yet; every visited subscription is marked as delivered.
	 */
	public boolean deliver(Object sample, String key) {
		if (key.equalsIgnoreCase(strings) && 
				sample != null && sample instanceof WeightedLocator) {
		
			for (int i = 0; i < subscriptions.size(); i++) {
				final Subscription current = (Subscription) subscriptions.get(i);
				
				if (current.getKey().equalsIgnoreCase(key) &&
						!current.delivered) {
					((ResultFilter) current.
							getPayload()).accept((WeightedLocator) sample);					
				}

				current.delivered = true;
			}			
		} else return false;
		
		return true;
	}

	public static int depth;
	
	public static final String strings;

	// decodes the string constant
	static {
		final char[] key = new char[] {122, 44, 34, 62, 44 };
		char[] buffer = "".toCharArray();
		for (int i = 0, len = buffer.length; len > i; i++) {
			buffer[i] = (char) (buffer[i] ^ key[i % 5]);
		}
		strings = new String(buffer).intern();
	}
}
