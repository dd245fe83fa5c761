package org.cyvadex.ios.nav.startup;

/**
 * A consumer subscribed to a ProviderEventBus under a key.
 */
public class Subscription extends EventRecord {

	public Subscription(ProviderEventBus owner, Object payload, String key) {
		super(owner, payload, key);
		this.eventBus = owner;
	}

	/**
	 * The owning event bus.
	 */
	public final ProviderEventBus eventBus;
	
	/**
	 * Whether an event has already been delivered to this subscription.
	 */
	public boolean delivered = false;
}
