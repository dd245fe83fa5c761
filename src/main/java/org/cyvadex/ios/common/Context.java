package org.cyvadex.ios.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shared state of the cursors ({@link VersionCursor}), committers and participants that work on one chain of
 * pooled nodes; it is also the lock the cursors wait on.
 */
public class Context {
	public static final Logger logger = Logger.getLogger(Context.class);

	/** The chain of nodes; its head moves forward as nodes are committed. */
	public static class Chain extends NodeList {
		public synchronized void advance() {
			if (head != null) {
				head = head.getNext();
			}
		}

		public synchronized void advanceTo(final ListNode node) {
			head = node;
		}
	}

	public final Chain chain = new Chain();
	public final ObjectPool pool;
	public final List<BitAllocator> allocators = new ArrayList<BitAllocator>();
	public final List<Committer> committers = new ArrayList<Committer>();
	public final SlotRegistry slots = new SlotRegistry();

	public Context(final int capacity) {
		pool = new ObjectPool(capacity);
	}

	public static Logger getLogger() {
		return logger;
	}

	public static Chain chain(final Context c) {
		return c.chain;
	}

	public static ObjectPool pool(final Context c) {
		return c.pool;
	}

	public static List<BitAllocator> allocators(final Context c) {
		return c.allocators;
	}

	public static List<Committer> committers(final Context c) {
		return c.committers;
	}

	/** @return whether the participant owns the slot and the slot is bound to the listener */
	public static boolean matches(final Context c, final Participant p, final int slotId, final Object listener) {
		return c.slots.isOwnedBy(p, slotId) && c.slots.slotsById.get(slotId).getListener() == listener;
	}
}
