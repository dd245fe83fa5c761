package org.cyvadex.ios.nav.startup;

/**
 * An entry kept by a ProviderEventBus: a payload and its key.
 */
public abstract class EventRecord {

	public EventRecord(ProviderEventBus consumer, Object payload, String key) {
		this.bus = consumer;
		this.payload = payload;
		this.key = key;
	}

	/**
	 * @return the payload
	 */
	public Object getPayload() {
		return payload;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
	
	/**
	 * The owning event bus.
	 */
	public final ProviderEventBus bus;
	
	/**
	 * The information to process.
	 */
	public Object payload;

	/**
	 * The matching key.
	 */
	public String key;
	
}
