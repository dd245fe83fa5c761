package org.cyvadex.ios.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class VersionCursor implements Handle {
	public boolean open;

	public final Map<Integer,Slot> slotsById;
	public BitAllocator allocator;
	public IndexedNode current;
	public IndexedNode pending;
	public IndexedNode start;
	public long timestamp;
	public final Context lock;
	public final Map<Integer,IndexedNode> versionsById;
	public final Context owner;


	public VersionCursor(final Context owner, final BitAllocator v, final Context lock) {
		this.owner = owner;
		open = true;
		this.lock=lock;
		slotsById = Collections.synchronizedMap(new HashMap<Integer,Slot>());
		versionsById = Collections.synchronizedMap(new HashMap<Integer,IndexedNode>());
		allocator = v;
		current = allocator.getOwner();
		start = pending = current;
		timestamp = allocator.nextBit();
	}

	// the extra argument is unused
	public VersionCursor(final Context owner, final BitAllocator v, final Context lock, final VersionCursor unused) {
		this(owner, v, lock);
	}

	private void markClosed() {
		open = false;
	}

	public static void closeCursor(final VersionCursor c) {
		c.markClosed();
	}

	/*
	 * node preceding the owner of the previous allocator, or the pending node if it has no owner
	 */
	private ListNode findLatest() {
		final BitAllocator prior = Context.allocators(owner).get(allocator.getId()-1);
		final ListNode base = prior.getOwner();
		start : {
			a: do {
				if(base == null)
					break start;
				return base.getPrev();
			} while(false);
		}
		return pending;
	}

	/*
	 * waits while the pending node has not moved past the reference node,
	 * then marks the next node for this cursor and returns it
	 */
	@Override
	public synchronized IndexedNode getSession() {
		final boolean v = ListNode.linkChecks;
		try {
			if(allocator.getId()==0) {
				while(pending==(IndexedNode) Context.chain(owner).getHead()) {
					synchronized(lock) {
						lock.wait();
					}
					if(!open) {
						if(!v) {
							return null;
						}
					}
				}
			} else {
				while(pending==findLatest()) {
					synchronized(lock) {
						lock.wait();
					}
					if(!open) {
						if(!v) {
							return null;
						}
					}
				}
			}
		} catch(final InterruptedException e) {
			if(Context.getLogger().isInfoEnabled()) {
				Context.getLogger().info(e.getMessage());
			}
			return null;
		}

		if(current == null) {
			current = allocator.getOwner();
			pending = allocator.getOwner();
			start = current;
			current.setFlag(timestamp);
			if(!v) {
				return pending;
			}
		}
		if(pending == null) {
			pending = current;
		}
		if(pending.hasFlag(timestamp)) {
			pending = (IndexedNode) pending.getNext();
		}
		pending.setFlag(timestamp);
		return pending;
	}

	public void addSlot(final Slot s) {
		slotsById.put(s.getId(), s);
	}

	/*
	 * releases the current node; commits it when it is the allocator's owner
	 * and no other cursor still marks it
	 */
	@Override
	public synchronized void close() {
		if(pending == current) {
			return;
		}
		final IndexedNode next = (IndexedNode) current.getNext();
		current.clearFlag(timestamp);
		if(current == allocator.getOwner() && !current.hasAnyFlag()) {
			Context.committers(owner).get(current.getIndex()).commit(current,allocator);
		}
		current = next;
	}
}
