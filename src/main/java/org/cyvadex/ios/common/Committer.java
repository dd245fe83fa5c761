/*
 * Removes a finished node from the owner's chain and passes allocator ownership to the node after
 * it. commit moves the chain to the node's predecessor, advancing once more when
 * ListNode.linkChecks is set, or only advances it when there is no predecessor. It then links the
 * node's later neighbour to its earlier one, makes the successor the config's owner, releases the
 * node to the owner's pool and drops one reference on the bound slot. The slot must be set before
 * commit runs, for example by SlotRegistry.bind, or slot.release fails on null. offerConfig swaps
 * in an allocator only when its id is higher.
 */
package org.cyvadex.ios.common;

public final class Committer implements PacketTypes {
	public Slot slot;
	public BitAllocator config;
	public final Context owner;

	public Committer(final Context owner, final BitAllocator config) {
		this.owner = owner;
		this.setConfig(config);
	}

	// the extra argument is unused
	public Committer(final Context owner, final BitAllocator config, final Committer unused) {
		this(owner, config);
	}

	public void setSlot(final Slot slot) {
		this.slot = slot;
	}

	/*
	 * unlinks the node from the chain and hands ownership to its successor
	 */
	public synchronized void commit(final IndexedNode v) {
		final IndexedNode next = (IndexedNode) v.getNext();
		final IndexedNode earlier = (IndexedNode) v.getPrev();
		start : {
			a: do {
				if(earlier != null) {
					Context.chain(owner).advanceTo(earlier);
					if(ListNode.linkChecks)
						Context.chain(owner).advance();
				} else {
					Context.chain(owner).advance();
					break a;
				}
			} while(false);
		}
		final IndexedNode later = v.getLater();
		if(later != null) {
			later.setEarlier(v.getEarlier());
		}
		config.setOwner(next);
		Context.pool(owner).release(v);
		slot.release();
	}

	public synchronized void commit(final IndexedNode v, final BitAllocator version) {
		// When the given allocator is not this committer's config, only that allocator's owner
		// moves on to the successor; the node is not unlinked, pooled or released.
		if(!config.equals(version))
			version.setOwner((IndexedNode) v.getNext());
		else
			commit(v);
	}

	public void setConfig(final BitAllocator config) {
		this.config = config;
	}

	/*
	 * @arg value - replaces the current config if its id is higher
	 */
	public synchronized void offerConfig(final BitAllocator value) {
		start : {
			a: do {
				if(value.getId()<=config.getId())
					break start;
				config = value;
			} while(false);
		}
	}
}
