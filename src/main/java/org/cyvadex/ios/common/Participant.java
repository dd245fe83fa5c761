/*
 * Holds one participant's allocator, slot and version node and answers Lookup queries for it.
 * SlotRegistry.register gives it its Slot. matches reads that slot's id, so calling it before
 * registration throws a NullPointerException.
 */
package org.cyvadex.ios.common;

public final class Participant implements Lookup {
	public BitAllocator config;
	public Slot slot;
	public IndexedNode version;
	public final Context owner;

	public Participant(final Context owner, final BitAllocator config) {
		this.owner = owner;
		this.setConfig(config);
	}

	// the extra argument is unused
	public Participant(final Context owner, final BitAllocator config, final Participant unused) {
		this(owner, config);
	}

	@Override
	public Slot getSlot() {
		return slot;
	}

	public IndexedNode getVersion() {
		return version;
	}

	public void setSlot(final Slot slot) {
		this.slot = slot;
	}

	public void setVersion(final IndexedNode anchor) {
		this.version = anchor;
	}

	public void setConfig(final BitAllocator config) {
		this.config = config;
	}

	@Override
	public boolean matches(final Object listener) {
		return Context.matches(owner,this,slot.getId(),listener);
	}

	public BitAllocator getConfig() {
		return config;
	}
}
