package org.cyvadex.ios.common;

import org.cyvadex.ios.common.startup.AbstractService;

/**
 * The hub the sensor data goes through: one chain of nodes (a {@link Context}); a reader opens a handle (a cursor)
 * on it that sees the slots named by its tags.
 */
public class SensorHub extends AbstractService {

	public final Context context;

	public SensorHub(int capacity) {
		context = new Context(capacity);
	}

	public SensorHub() {
		this(256);
	}

	/** A cursor over the hub's chain from its head, attached to the slot of each tag's label. */
	public synchronized Handle openHandle(Tag[] tags) {
		BitAllocator allocator = new BitAllocator((IndexedNode) Context.chain(context).getHead(),
				Context.allocators(context).size());
		Context.allocators(context).add(allocator);
		VersionCursor cursor = new VersionCursor(context, allocator, context);
		for (Tag tag : tags) {
			context.slots.attach(cursor, tag.getLabel());
		}
		return cursor;
	}
}
