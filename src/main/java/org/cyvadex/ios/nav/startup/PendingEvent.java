package org.cyvadex.ios.nav.startup;

/**
 * A posted event, kept for replay to later subscribers.
 */
public class PendingEvent extends EventRecord {

	public PendingEvent(ProviderEventBus owner, Object payload, String key) {
		super(owner, payload, key);
		this.owner = owner;
	}

	/**
	 * The owning event bus.
	 */
	public final ProviderEventBus owner;
}
